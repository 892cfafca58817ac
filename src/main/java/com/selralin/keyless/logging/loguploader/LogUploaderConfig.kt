package com.selralin.keyless.logging.loguploader

import java.util.concurrent.TimeUnit

/**
 * Upload waits until logs reach minLogSizeToUpload, unless mandatoryUploadIntervalInMillis (one
 * day by default) has passed since the last mandatory upload; each batch holds at most batchSize
 * records.
 */
internal data class LogUploaderConfig(
    val logIngestionUrl: String,
    /**
     * Number of log records to include in a single upload batch.
     */
    val batchSize: Int = 5_000,
    /**
     * The log uploader will only upload logs if the logs size is >= minLogSizeToUpload.
     */
    val minLogSizeToUpload: Int = 256_000,
    /**
     * The log uploader will upload regardless of the log size if it's x ms of the last
     * mandatory logs upload.
     */
    val mandatoryUploadIntervalInMillis: Long = TimeUnit.DAYS.toMillis(1),
)
