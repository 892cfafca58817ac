/*
 * Uploads stored log records to a log ingestion service in batches and removes each batch from the
 * LogStore once the service answers with HTTP 200. batchFlush and forceFlush both go through
 * flush, which loops on the IO dispatcher. Each pass checks the store size, takes a batch,
 * serializes it to JSON, compresses it and POSTs it through sendLogsOverHttp. After each
 * successful batch, the time of that upload is saved in the DataStore. A single shared instance is
 * created lazily by getInstance.
 */
package com.selralin.keyless.logging.loguploader

import android.util.Log

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey

import com.selralin.keyless.UniqueMobileDeviceIdProvider
import com.selralin.keyless.logging.LogIngestionAuthKey
import com.selralin.keyless.logging.logstore.LogStore
import com.selralin.keyless.utils.BuildConfigProvider
import com.selralin.keyless.utils.JsonSerializerHelper
import com.selralin.keyless.utils.TimeUtils

import java.net.HttpURLConnection

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException

/**
 * Default implementation of the LogUploader interface.
 *
 *
 * **minLogSizeToUpload**
 * Minimum number of logs required in the log store before an upload is attempted during a batch flush.
 * For example, if `minLogSizeToUpload` is set to 10, the upload will only proceed when at least 10 logs are present in the log store.
 * During a force flush or when [shouldIgnoreMinLogStoreSizeCheck] is set to `true`, the number of logs check is skipped.
 *
 */
internal class DefaultLogUploader(
    private val dataStore: DataStore<Preferences>,
    private val logStore: LogStore,
    private val uniqueMobileDeviceIdProvider: UniqueMobileDeviceIdProvider,
    private val dataCompressor: DataCompressor = GzipCompressor(),
    private val logUploaderConfig: LogUploaderConfig = LogUploaderConfig(BuildConfigProvider.logIngestionServiceUrl),
    private val connectionProvider: ConnectionProvider = HttpURLConnectionProvider(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : LogUploader {

    /**
     * Stops as soon as the store holds fewer logs than minLogSizeToUpload, so it may upload
     * nothing.
     */
    override suspend fun batchFlush(logIngestionAuthKey: LogIngestionAuthKey): Result<String> {
        return flush(logIngestionAuthKey, ignoreMinLogsStoreSizeCheck = false)
    }

    /**
     * Skips the size check for the first batch only, so even one stored log gets sent.
     */
    override suspend fun forceFlush(logIngestionAuthKey: LogIngestionAuthKey): Result<String> =
        flush(logIngestionAuthKey, ignoreMinLogsStoreSizeCheck = true)

    companion object {
        // The volatile field together with the synchronized block in getInstance makes every
        // thread see one fully built instance.
        @Volatile
        private var instance: LogUploader? = null
        // Holds the epoch-millisecond time of the latest successful batch upload.
        internal val lastUploadTimestampKey = longPreferencesKey("last_upload_timestamp")

        @JvmStatic
        fun getInstance(
            dataStore: DataStore<Preferences>,
            logStore: LogStore,
            uniqueMobileDeviceIdProvider: UniqueMobileDeviceIdProvider,
            logUploaderConfig: LogUploaderConfig = LogUploaderConfig(BuildConfigProvider.logIngestionServiceUrl),
            dataCompressor: DataCompressor = GzipCompressor(),
            connectionProvider: ConnectionProvider = HttpURLConnectionProvider(),
            ioDispatcher: CoroutineDispatcher = Dispatchers.IO
        ): LogUploader {
            // Once an instance exists, the arguments of later calls are ignored and the first
            // instance is returned.
            return instance ?: synchronized(this) {
                instance
                    ?: DefaultLogUploader(
                        dataStore = dataStore,
                        logStore = logStore,
                        uniqueMobileDeviceIdProvider = uniqueMobileDeviceIdProvider,
                        dataCompressor = dataCompressor,
                        logUploaderConfig = logUploaderConfig,
                        connectionProvider = connectionProvider,
                        ioDispatcher = ioDispatcher
                    ).also { instance = it }
            }
        }
    }

    /**
     * Uploads logs to the configured log ingestion service
     *
     * @param ignoreMinLogsStoreSizeCheck If `true`, the minimum log store size check is skipped for the first batch, effectively performing a force flush.
     *        If `false`, batches are only uploaded while the store holds enough logs.
     * @return Result with the response from the log ingestion service or an error
     */
    private suspend fun flush(
        logIngestionAuthKey: LogIngestionAuthKey,
        ignoreMinLogsStoreSizeCheck: Boolean = false
    ): Result<String> = withContext(ioDispatcher) {
        // This value is returned when the loop breaks on its first size check and nothing is
        // uploaded.
        var result: Result<String> = Result.success("Nothing to upload")
        var ignoreSizeCheck = ignoreMinLogsStoreSizeCheck

        // For example, with minLogSizeToUpload 10 and 25 stored logs, if each batch removes 10
        // logs, two batches are sent and the loop stops at 5 remaining.
        do {
            val logStoreSize = logStore.size()
            if (shouldTerminateFlush(logStoreSize, ignoreSizeCheck)) {
                break
            }

            val batch = logStore.getBatch(logUploaderConfig.batchSize)
            // An empty batch ends the flush even during a force flush, and no timestamp is saved.
            if (batch.isEmpty()) {
                return@withContext Result.success("Nothing to upload")
            }

            result = uploadLogs(batch, logIngestionAuthKey)

            Log.d("LogUploader", "Upload result: $result")
            // Failing here leaves the batch in the store, because removal happens only after a
            // successful upload, so the same logs can be sent by a later flush.
            if (result.isFailure) {
                return@withContext result
            }

            val batchIds = batch.map { it.id }
            // Logs are removed by id, so only the records that were actually sent are deleted.
            logStore.removeLogsWithIds(batchIds)
            // The timestamp is written after each batch, not once per flush.
            saveLastUploadTimestamp()
            // Following batches always respect the minimum size check
            ignoreSizeCheck = false
        } while (true)

        // Holds the response body of the last batch that was uploaded.
        result
    }

    private suspend fun uploadLogs(
        logs: List<LogRecord>,
        logIngestionAuthKey: LogIngestionAuthKey
    ): Result<String> {
        // Any exception from serialization, connection setup or I/O becomes a failed Result
        // instead of reaching the caller.
        return try {
            val request = LogRequest(logs)
            val jsonRequest = try {
                JsonSerializerHelper.defaultFormat.encodeToString(LogRequest.serializer(), request)
            } catch (e: Exception) {
                // Any encoding error is wrapped so the failure is always reported as a
                // SerializationException.
                throw SerializationException("Failed to serialize object", e)
            }
            sendLogsOverHttp(logIngestionAuthKey, jsonRequest)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private suspend fun sendLogsOverHttp(
        logIngestionAuthKey: LogIngestionAuthKey,
        message: String
    ): Result<String> {
        // Getting the connection runs on the IO dispatcher because the provider may block.
        val connection = withContext(ioDispatcher) {
            connectionProvider.getConnection(logUploaderConfig.logIngestionUrl)
        }
        try {
            connection.run {
                doInput = true
                doOutput = true
                requestMethod = "POST"
                setRequestProperty("Content-Encoding", "gzip")
                setRequestProperty("Content-Type", "application/json; utf-8")
                setRequestProperty(logIngestionAuthKey.header, logIngestionAuthKey.value)
                setRequestProperty("X-Keyless-Platform", "Android")
                setRequestProperty("Host", BuildConfigProvider.logIngestionServiceHost)

                 // A failed device-id lookup does not stop the upload, and the header is sent as
                 // "Unset".
                 uniqueMobileDeviceIdProvider.getUniqueId()
                     .onSuccess { deviceId ->
                         connection.setRequestProperty("X-Unique-Mobile-Device-ID", deviceId)
                     }
                     .onFailure {
                         connection.setRequestProperty("X-Unique-Mobile-Device-ID", "Unset")
                     }

                val compressedMessage = dataCompressor.compress(message.toByteArray())
                Log.d(
                    "LogUploader",
                    "url: ${logUploaderConfig.logIngestionUrl}"
                )
                Log.d("LogUploader", "host: ${BuildConfigProvider.logIngestionServiceHost}")
                // The compressed bytes are the whole request body, and use closes the output
                // stream after writing.
                outputStream.use { it.write(compressedMessage) }
            }

            // Only status 200 counts as success, so any other code, including other 2xx codes,
            // fails with the server's response message.
            if (HttpURLConnection.HTTP_OK != connection.responseCode) {
                return Result.failure(Exception(connection.responseMessage))
            }

            val response =
                connection.inputStream.bufferedReader().use { it.readText() }
            return Result.success(response)
        } finally {
            // The connection is released on success, on failure and when an exception leaves the
            // try block.
            connection.disconnect()
        }
    }

    internal fun shouldTerminateFlush(
        logStoreSize: Long,
        shouldIgnoreMinLogStoreSizeCheck: Boolean
    ): Boolean {
        // For example, with minLogSizeToUpload 10, a size of 9 ends the flush unless the check is
        // ignored, and a size of 10 or more never ends it.
        return !shouldIgnoreMinLogStoreSizeCheck && !hasEnoughLogsToUpload(logStoreSize)
    }

    private fun hasEnoughLogsToUpload(logStoreSize: Long): Boolean {
        return logStoreSize >= logUploaderConfig.minLogSizeToUpload
    }

    /**
     * Written through DataStore's edit, which saves the change to the store.
     */
    internal suspend fun saveLastUploadTimestamp() {
        dataStore.edit { preferences ->
            preferences[lastUploadTimestampKey] = TimeUtils.currentTimeMillis()
        }
    }
}
