package com.selralin.sharedCode.util

/**
 * data class which contains result from root_check and error message (if any)
 */
data class RootCheckResult(
    val errorText: String,
    val result: Boolean
)
