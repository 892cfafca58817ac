package com.selralin.keyless.logging

import kotlinx.serialization.Serializable

/**
 * Header name and value pair, serializable through kotlinx.serialization.
 */
@Serializable
internal data class LogIngestionAuthKey(val header: String, val value: String)
