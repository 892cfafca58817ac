package com.selralin.keyless.logging.logstore

import com.selralin.keyless.logging.loguploader.LogRecord

/**
 * Interface for reading and writing operations for log storage
 */
internal interface LogStore {
    /**
     * @param size The number of logs to return from the store (default 5000)
     * @param offset The index of the first log to return from the store (default 0)
     */
    suspend fun getBatch(size: Int = 5000, offset: Int = 0): List<LogRecord>

    /**
     * @return The number of logs currently in the LogStore
     */
    suspend fun size(): Long

    /**
     * This method appends a log entry to the end of the log store.
     *
     * @param logRecord the [LogRecord] to be appended to the end of the log store.
     */
    fun appendLog(logRecord: LogRecord)

    /**
     * Removes all logs with the given ids.
     *
     * @param logIds [List] of log ids to remove from the log store.
     * @return the number of log records removed.
     */
    suspend fun removeLogsWithIds(logIds: List<String>): Int

    /**
     * Removes all logs with the given log context ids.
     *
     * @param contextIds A [List] of log batch ids.
     * @return The number of removed log records.
     */
    suspend fun removeLogsWithContextId(contextIds: List<String>): Int

    /**
     * Removes all the logs in the store.
     */
    suspend fun clearAllLogs(): Int
}
