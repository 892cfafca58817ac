/*
 * Base runtime exception, plus errorName giving the concrete class's simple name.
 */
package com.selralin.keyless

open class Error(
    message: String? = null,
    cause: Exception? = null
) : RuntimeException(message, cause)

/**
 * simpleName is null for anonymous classes, which then get the fallback string.
 */
val Error.errorName get() = this::class.simpleName?.substringAfterLast('$') ?: "KeylessSDKError::UnknownError"
