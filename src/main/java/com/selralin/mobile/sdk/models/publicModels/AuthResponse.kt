/*
 * Wraps an authentication reply whose credential result may be null.
 */
package com.selralin.mobile.sdk.models.publicModels

data class AuthResponse(val result: CredentialResult?)
