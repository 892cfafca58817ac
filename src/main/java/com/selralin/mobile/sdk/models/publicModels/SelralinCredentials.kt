/*
 * Serializable because CredentialResult holds it: user, database, session id.
 */
package com.selralin.mobile.sdk.models.publicModels

import java.io.Serializable

data class SelralinCredentials(val userName: String, val database: String, val sessionId: String) :
    Serializable
