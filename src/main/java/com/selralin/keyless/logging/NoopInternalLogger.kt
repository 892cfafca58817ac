package com.selralin.keyless.logging

/**
 * NoopInternalLogger
 * -----------------------------------------------------------------------------
 * A no-operation implementation of InternalLogger that performs no actual logging
 * operations.
 *
 * This class fulfills the InternalLogger interface contract without implementing
 * any actual logging functionality.
 *
 * For flush():
 * - Returns failure result, as there are no logs to flush
 */
class NoopInternalLogger : InternalLogger {
    /**
     * Declared but not read anywhere in this class.
     */
    companion object {
        private const val TAG = "KeylessNoopInternalLogger"
    }

    /**
     * Nothing to set up, so it is harmless to call any number of times or never.
     */
    override fun initialize() {
        // No-operation
    }

    override fun log(
        logLevel: LogLevel,
        message: String,
        attributes: Map<String, Any>?,
    ) {
        // No-operation
    }

    override fun setLogAttribute(
        logField: LogFields,
        value: Any,
    ) {
        // No-operation
    }

    override fun removeLogAttribute(logField: LogFields) {
        // No-operation
    }

    override fun clearLogAttributes() {
        // No-operation
    }

    /**
     * Always fails, so callers must treat a disabled collector as an error rather than an empty
     * upload; the message says collection is disabled.
     */
    override suspend fun flush(): Result<String> {
        // No-operation
        return Result.failure(Exception("Log collection is disabled"))
    }

    override fun setNewContextId() {
        // No-operation
    }

    override fun setNewSessionId() {
        // No-operation
    }

    override fun clearSessionId() {
        // No-operation
    }

    override fun updateConnectionState(isBleConnected: Boolean) {
        // No-operation
    }

    /**
     * The token is dropped, so a later flush still fails.
     */
    override fun setLogIngestionAuthKey(token: String) {
        // No-operation
    }

    /**
     * The log level is always reported as Information.
     */
    override val logLevel: LogLevel
        get() = LogLevel.Information
}
