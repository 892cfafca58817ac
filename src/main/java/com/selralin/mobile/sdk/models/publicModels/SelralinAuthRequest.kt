/*
 * Authentication request that names a method and carries login parameters.
 */
package com.selralin.mobile.sdk.models.publicModels

data class SelralinAuthRequest(val method: String, val params: SelralinAuthParams)
