package com.selralin.keyless.logging.logstore

import android.util.Log
import com.selralin.keyless.logging.loguploader.LogRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * [LogStore] implementation backed by [LogsDatabase].
 *
 * [appendLog] launches a coroutine on [coroutineScope] to persist each record asynchronously,
 * so it never blocks the caller. Because the Room write happens in a separate coroutine,
 * there is a brief window between [appendLog] returning and the record being visible in
 * the database.
 *
 * The instance is bound to the [CoroutineScope] provided on first creation; use [resetInstance]
 * between tests to discard a scope that is no longer needed.
 */
internal class RoomLogStore private constructor(
    private val db: LogsDatabase,
    private val coroutineScope: CoroutineScope
) : LogStore {

    companion object {
        private const val TAG = "RoomLogStore"
        /**
         * 20 MiB expressed in bytes: 1024 * 1024 * 20 = 20,971,520.
         */
        const val STORE_LIMIT = 1024 * 1024 * 20

        /**
         * Volatile so the unlocked first read in getInstance sees an instance published by another
         * thread.
         */
        @Volatile
        private var INSTANCE: LogStore? = null

        /**
         * Returns the singleton [LogStore] backed by [logsDatabase], creating it if necessary.
         *
         * [coroutineScope] is used to launch all fire-and-forget write coroutines in
         * [appendLog]. Defaults to a [SupervisorJob] + [Dispatchers.IO] scope so
         * that a single failed write does not cancel other in-flight writes.
         */
        @JvmStatic
        fun getInstance(
            logsDatabase: LogsDatabase,
            coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        ): LogStore =
            INSTANCE ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // building two stores; a later call with a different database or scope gets the
                // first instance back.
                INSTANCE ?: RoomLogStore(logsDatabase, coroutineScope).also { INSTANCE = it }
            }

        /** Clears the cached instance. Use between tests to supply a fresh database and [CoroutineScope]. */
        @JvmStatic
        fun resetInstance() { INSTANCE = null }
    }


    /**
     * Returns the approximate size of the Room database in bytes.
     *
     * Computed as [pageCount][DatabaseSizeInfo.pageCount] * [pageSize][DatabaseSizeInfo.pageSize].
     */
    override suspend fun size(): Long {

        val info = db.logEntryDao().getDatabaseSizeInfo()

        // Widened to Long before multiplying, so the product is the file size in bytes, e.g.
        // 5,000 pages of 4,096 bytes gives 20,480,000.
        return info.pageCount.toLong() * info.pageSize
    }


    /**
     * Returns up to [limit] log records as [LogRecord] objects, starting at [offset].
     *
     * Thin wrapper around [LogEntryDao.getBatch].
     */
    override suspend fun getBatch(limit: Int, offset: Int): List<LogRecord> =
        db.logEntryDao().getBatch(limit, offset).map { it.toLogRecord() }

    override suspend fun removeLogsWithIds(logIds: List<String>): Int =
        db.logEntryDao().deleteByIds(logIds)

    override suspend fun removeLogsWithContextId(contextIds: List<String>): Int =
        db.logEntryDao().deleteByContextIds(contextIds)


    override suspend fun clearAllLogs(): Int = db.logEntryDao().deleteAll()


    /**
     * Converts [logRecord] to a [LogEntry] and persists it by launching a coroutine on
     * [coroutineScope]. Safe to call from any thread without blocking.
     */
    override fun appendLog(logRecord: LogRecord) {

        // The launch returns at once, so a read straight after appendLog may not yet include this
        // record.
        coroutineScope.launch {
            try {
                db.logEntryDao().insertAll(logRecord.toLogEntry())
            } catch (e: Exception) {
                Log.e(TAG, "Error appending log: ${e.localizedMessage}")
            }
        }
    }
}
