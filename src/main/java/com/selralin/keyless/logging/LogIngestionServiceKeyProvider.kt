/*
 * Contract for storing a token and producing the ingestion auth header.
 */
package com.selralin.keyless.logging

internal interface LogIngestionServiceKeyProvider {
    fun getAuthKey(): Result<LogIngestionAuthKey>
    fun setAuthKey(token: String)
}
