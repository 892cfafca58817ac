/*
 * Extends Logger with setup, shared log attributes, session and context ids, an ingestion auth
 * key, and flushing of stored logs.
 */
package com.selralin.keyless.logging

interface InternalLogger : Logger {
    fun initialize()
    fun setLogIngestionAuthKey(token: String)
    fun setNewSessionId()
    fun clearSessionId()
    fun setNewContextId()
    fun updateConnectionState(isBleConnected: Boolean)
    fun setLogAttribute(logField: LogFields, value: Any)
    fun removeLogAttribute(logField: LogFields)
    fun clearLogAttributes()
    suspend fun flush(): Result<String>
}
