@file:JvmName("ErrorKt")

package com.selralin.keyless

/**
 * Keeps only the text after the last '$'. A null simpleName, as for anonymous classes, gives the
 * fixed fallback.
 */
val Error.errorName get() = this::class.simpleName?.substringAfterLast('$') ?: "KeylessSDKError::UnknownError"

@JvmName("errorNameOf") fun getErrorName(error: Error) = error.errorName

@JvmName("errorNameOfReceiver") fun Error.getErrorName() = errorName
