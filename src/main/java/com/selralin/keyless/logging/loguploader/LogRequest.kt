/*
 * Wraps a list of log records as one serializable payload; logs defaults to empty.
 */
package com.selralin.keyless.logging.loguploader

import kotlinx.serialization.Serializable

@Serializable
data class LogRequest(
    val logs: List<LogRecord> = emptyList()
)
