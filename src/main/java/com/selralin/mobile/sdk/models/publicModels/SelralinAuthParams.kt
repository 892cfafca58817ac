/*
 * Database, user name and password, used as SelralinAuthRequest params.
 */
package com.selralin.mobile.sdk.models.publicModels

data class SelralinAuthParams(
    val database: String,
    val userName: String,
    val password: String,
)
