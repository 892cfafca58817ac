/*
 * Serializable pair of non-null credentials and a path string.
 */
package com.selralin.mobile.sdk.models.publicModels

import java.io.Serializable

data class CredentialResult(val credentials: SelralinCredentials, val path: String) : Serializable
