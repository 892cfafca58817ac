package com.selralin.keyless.logging.loguploader

import com.selralin.keyless.logging.LogIngestionAuthKey

/**
 * Interface for log uploading.
 */
internal interface LogUploader {

    /**
     * Flush the log uploader by posting the logs to ingestion server in smaller batches.
     *
     * @param logIngestionAuthKey The authentication key to authenticate against
     * the ingestion service.
     *
     * @return Result of the flush, or failure with the throwable if flushing
     * the logs failed.
     */
    suspend fun batchFlush(logIngestionAuthKey: LogIngestionAuthKey): Result<String>

    /**
     * Unlike the batchFlush in which we would want to flush logs in batch size,
     * here the one will force FLUSH to ingestion server disregarding what the
     * batch size is
     *
     * @param logIngestionAuthKey The authentication key to authenticate against
     * the ingestion service.
     *
     * @return Result of the flush, or failure with the throwable if flushing
     * the logs failed.
     */
    suspend fun forceFlush(logIngestionAuthKey: LogIngestionAuthKey): Result<String>
}
