/*
 * One log entry, serializable with kotlinx.serialization; attributes may be null rather than an
 * empty map.
 */
package com.selralin.keyless.logging.loguploader

import kotlinx.serialization.Serializable

@Serializable
data class LogRecord(
    val id: String,
    val timestamp: Long,
    val message: String,
    val attributes: Map<String, String>?,
    val severity: Int
)
