/*
 * Wires up the logging stack. A Room-backed store is shared by the logger and the uploader, the
 * key and device id providers are shared as well, and an upload scheduler is created for each
 * logger.
 */
package com.selralin.keyless.logging

import android.content.Context
import com.selralin.keyless.DefaultUniqueMobileDeviceIdProvider
import com.selralin.keyless.UniqueMobileDeviceIdProvider
import com.selralin.keyless.logging.logstore.LogStore
import com.selralin.keyless.logging.logstore.LogsDatabase
import com.selralin.keyless.logging.logstore.RoomLogStore
import com.selralin.keyless.logging.loguploader.DefaultLogUploader
import com.selralin.keyless.logging.loguploader.DefaultUploadScheduler
import com.selralin.keyless.logging.loguploader.LogUploader
import com.selralin.keyless.logging.loguploader.UploadScheduler

/**
 * Builds a new DefaultLogger on every call. Its dependencies come from shared getInstance()
 * accessors, and the three data-store users all get their store from appContext.getDataStore().
 */
object DefaultLoggerFactory {
    @JvmStatic
    fun createLogger(appContext: Context, logger: Logger): InternalLogger {
        val store : LogStore = RoomLogStore.getInstance(LogsDatabase.getInstance(appContext))
        val logIngestionServiceKeyProvider : LogIngestionServiceKeyProvider = JwtAuthTokenProvider.getInstance(appContext.getDataStore())
        val uniqueMobileDeviceIdProvider : UniqueMobileDeviceIdProvider = DefaultUniqueMobileDeviceIdProvider.getInstance(appContext.getDataStore())
        // The uploader gets the same store the logger appends to and the same device id provider,
        // so it sends exactly what the logger records.
        val uploader : LogUploader = DefaultLogUploader.getInstance(appContext.getDataStore(), store, uniqueMobileDeviceIdProvider)
        // Unlike the other dependencies, this one is constructed fresh, so each created logger
        // gets its own scheduler.
        val uploadScheduler : UploadScheduler = DefaultUploadScheduler(appContext)

        return DefaultLogger(
            logger = logger,
            logStore = store,
            logUploader = uploader,
            logIngestionServiceKeyProvider = logIngestionServiceKeyProvider,
            uploadScheduler = uploadScheduler,
            uniqueMobileDeviceIdProvider = uniqueMobileDeviceIdProvider
        )
    }
}
