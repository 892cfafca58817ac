/*
 * Runs as a WorkManager coroutine job that decides whether stored logs are due for upload, then
 * uploads them or shrinks the store when the upload fails. doWork first compares the stored log
 * count with a minimum and the time since the last upload, read from DataStore. If either passes,
 * it switches to the IO dispatcher, fetches an auth key and force-flushes through the log
 * uploader. Any failure along that path leads to trimming logs until the size check no longer
 * holds. The job reports success when nothing is due or the push succeeds, and failure carrying an
 * ERROR message otherwise.
 */
package com.selralin.keyless.logging.loguploader

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import com.selralin.keyless.DefaultUniqueMobileDeviceIdProvider
import com.selralin.keyless.UniqueMobileDeviceIdProvider
import com.selralin.keyless.logging.JwtAuthTokenProvider
import com.selralin.keyless.logging.LogFields
import com.selralin.keyless.logging.LogIngestionAuthKey
import com.selralin.keyless.logging.LogIngestionServiceKeyProvider
import com.selralin.keyless.logging.getDataStore
import com.selralin.keyless.logging.logstore.LogStore
import com.selralin.keyless.logging.logstore.LogsDatabase
import com.selralin.keyless.logging.logstore.RoomLogStore
import com.selralin.keyless.utils.BuildConfigProvider
import com.selralin.keyless.utils.TimeUtils
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Every dependency after params has a default derived from context. Defaults are evaluated in
 * order, so a supplied logStore or uniqueMobileDeviceIdProvider is also passed into the default
 * logUploader.
 */
internal class DefaultUploadWorker(
    context: Context,
    params: WorkerParameters,
    private val logStore: LogStore = RoomLogStore.getInstance(LogsDatabase.getInstance(context)),
    private val dataStore: DataStore<Preferences> = context.getDataStore(),
    private val uniqueMobileDeviceIdProvider: UniqueMobileDeviceIdProvider =
        DefaultUniqueMobileDeviceIdProvider.getInstance(context.getDataStore()),
    private val logUploaderConfig: LogUploaderConfig = LogUploaderConfig(BuildConfigProvider.logIngestionServiceUrl),
    private val logUploader: LogUploader = DefaultLogUploader.getInstance(
        context.getDataStore(),
        logStore,
        uniqueMobileDeviceIdProvider,
        logUploaderConfig
    ),
    private val logIngestionServiceKeyProvider: LogIngestionServiceKeyProvider =
        JwtAuthTokenProvider.getInstance(context.getDataStore()),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        return if (shouldUploadLogs()) {
            doUploadWork().fold(
                onSuccess = {
                    Result.success()
                },
                onFailure = { throwable ->
                    Result.failure(Data.Builder().putString("ERROR", throwable.message).build())
                }
            )
        } else {
            // Skipping the upload is reported as success, so no ERROR output is produced.
            Log.d(TAG, "Does not meet the upload criteria")
            Result.success()
        }
    }

    private fun hasEnoughLogsToUpload(logNumber: Long): Boolean {
        // For example, with a minimum of 100, a count of 100 qualifies and 99 does not.
        return logNumber >= logUploaderConfig.minLogSizeToUpload
    }

    private fun hasMandatoryUploadIntervalElapsed(lastUploadTimestamp: Long): Boolean {
        return (TimeUtils.currentTimeMillis() - lastUploadTimestamp) >= logUploaderConfig.mandatoryUploadIntervalInMillis
    }

    private suspend fun getLastUploadTimestamp(): Long {
        // A missing key reads as 0L, so the elapsed time becomes the whole current epoch time,
        // which meets the interval on the first run.
        return dataStore.data.map { preferences ->
            preferences[DefaultLogUploader.lastUploadTimestampKey] ?: 0L
        }.first()
    }

    private suspend fun shouldUploadLogs(): Boolean {
        val logNumber = logStore.size()
        val lastUploadTimestamp = getLastUploadTimestamp()
        // Either condition alone is enough: with too few logs, the upload still runs once the
        // interval has passed since the last recorded upload.
        return hasEnoughLogsToUpload(logNumber) || hasMandatoryUploadIntervalElapsed(lastUploadTimestamp)
    }

    private suspend fun doUploadWork(): kotlin.Result<*> {
        return withContext(ioDispatcher) {
            Log.d(TAG, "doUploadWork()")
            // Holds the most recent auth or push error, so the failure returned after trimming
            // explains why the upload did not happen.
            var fallBackError: Throwable? = null
            try {
                val authKeyResult = getAuthKey()
                fallBackError = authKeyResult.exceptionOrNull()
                if (authKeyResult.isSuccess) {
                    // doWork has already decided to upload (enough logs, or the mandatory interval
                    // elapsed), so the first batch is sent without the uploader's size check.
                    val pushResult = logUploader.forceFlush(authKeyResult.getOrThrow())
                    Log.d(TAG, "Push logs: $pushResult")

                    if (!pushResult.isFailure) {
                        return@withContext pushResult
                    }
                    fallBackError = pushResult.exceptionOrNull()
                }
                // The try expression's value is this call's result, which is always a failure, so
                // the worker reports failure even after trimming.
                trimStoredLogsIfNecessary(fallBackError)
            } catch (e: Throwable) {
                Log.e(TAG, "Error pushing logs: $e")
                kotlin.Result.failure(e)
            }
        }
    }

    private suspend fun trimStoredLogsIfNecessary(fallBackError: Throwable?): kotlin.Result<String> {
        // Re-reads the store size after each trim and stops only once it falls below the limit.
        while (hasReachedLogStoreLimit(logStore.size())) {
            trimLogs()
        }
        // A generic exception is used only when there was no recorded error.
        return kotlin.Result.failure(
            fallBackError ?: Exception("Failed to retrieve auth key or push logs")
        )
    }

    private fun getAuthKey(): kotlin.Result<LogIngestionAuthKey> {
        val getAuthKeyResult = logIngestionServiceKeyProvider.getAuthKey()
        // A successful result holding null is treated as a failure; since it carries no exception,
        // the generic message below is used.
        if (getAuthKeyResult.isSuccess && getAuthKeyResult.getOrNull() != null) {
            return getAuthKeyResult
        } else {
            Log.e(TAG, "Get auth key failure: ${getAuthKeyResult.exceptionOrNull()}")
        }
        return kotlin.Result.failure(
            getAuthKeyResult.exceptionOrNull() ?: Exception("Failed to retrieve auth key")
        )
    }

    private suspend fun trimLogs() {
        Log.d(TAG, "Log store limit reached. Trimming logs...")

        val allLogs = logStore.getBatch()

        // Remove logs without context ID
        allLogs.filter {
            it.attributes?.get(LogFields.CONTEXT_ID.key) == null
        }.let { logList ->
            logStore.removeLogsWithIds(logList.map { it.id })
        }

        // Remove the first half of logs with context ID
        allLogs.filter {
            // Logs are removed by context ID rather than by ID, so every stored log sharing a
            // chosen context ID can be deleted. Integer division takes the floor, so five such
            // logs yield two context IDs.
            it.attributes?.get(LogFields.CONTEXT_ID.key) != null
        }.let { logsWithContextId ->
            logsWithContextId.take(logsWithContextId.size.div(2))
        }.let { logList ->
            logStore.removeLogsWithContextId(logList.mapNotNull { it.attributes?.get(LogFields.CONTEXT_ID.key) })
        }

    }

    // True while the store holds at least 17 MiB
    private fun hasReachedLogStoreLimit(logStoreSize: Long): Boolean {
        // The threshold is 17 × 1024 × 1024 = 17,825,792.
        return logStoreSize >= 17 * 1024 * 1024
    }

    companion object {
        private const val TAG = "DefaultUploadWorker"
    }
}
