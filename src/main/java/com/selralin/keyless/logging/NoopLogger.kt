package com.selralin.keyless.logging

/**
 * NoopLogger
 * -----------------------------------------------------------------------------
 * A complete no-operation implementation of the Logger interface that does nothing.
 *
 * This implementation follows the Null Object pattern to provide safe default behavior when logging
 * is not required or configured.
 *
 * The LogLevel.None setting ensures that any code that might check the log level
 * before attempting to log will correctly determine that logging is disabled.
 */
class NoopLogger : Logger {
    /**
     * Every message and attribute map is discarded, including null maps.
     */
    override fun log(
        logLevel: LogLevel,
        message: String,
        attributes: Map<String, Any>?,
    ) {
        // No-operation
    }

    /**
     * The log level is set to the highest value (None) so that any conditional
     * logging code will determine that messages should not be logged.
     */
    override val logLevel: LogLevel
        get() = LogLevel.None
}
