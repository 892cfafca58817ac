package com.selralin.sharedCode.module.login

/**
 * Individual class for handling login argument
 */

data class LoginArgument(
    val clientId: String,
    val discoveryUri: String,
    val loginHint: String?
)
