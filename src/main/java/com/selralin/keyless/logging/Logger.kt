package com.selralin.keyless.logging

/**
 * Custom Logger Interface.
 * Provides a flexible logging framework that can be implemented by various logging libraries.
 */
interface Logger {
    /**
     * The current log level threshold for this logger.
     *
     * Implementations should decide if and how this affects log message filtering.
     * For example, implementations may only process messages at or above this level.
     */
    val logLevel: LogLevel

    /**
     * Records a log message at the specified level along with optional key-value attributes.
     *
     * Implementations should handle message formatting and delivery to appropriate destinations
     * based on the current logger configuration and level threshold.
     *
     * @param logLevel The severity level for this log message
     * @param message The log message content
     * @param attributes Optional key-value pairs providing additional context about the log entry
     */
    fun log(logLevel: LogLevel, message: String, attributes: Map<String, Any>? = null)

    /**
     * Records a verbose (very detailed) log message.
     */
    fun v(message: String, attributes: Map<String, Any>? = null) = log(LogLevel.Verbose, message, attributes)

    /**
     * Records a debug-level log message useful during development.
     */
    fun d(message: String, attributes: Map<String, Any>? = null) = log(LogLevel.Debug, message, attributes)

    /**
     * Records an informational log message.
     */
    fun i(message: String, attributes: Map<String, Any>? = null) = log(LogLevel.Information, message, attributes)

    /**
     * Records a warning-level log message indicating potential issues.
     */
    fun w(message: String, attributes: Map<String, Any>? = null) = log(LogLevel.Warning, message, attributes)

    /**
     * Records an error-level log message for failures or exceptions.
     */
    fun e(message: String, attributes: Map<String, Any>? = null) = log(LogLevel.Error, message, attributes)
}
