package com.selralin.keyless

/**
 * Unchecked, so callers aren't forced to catch it. The cause must be an Exception.
 */
open class Error(
    message: String? = null,
    cause: Exception? = null
) : RuntimeException(message, cause)
