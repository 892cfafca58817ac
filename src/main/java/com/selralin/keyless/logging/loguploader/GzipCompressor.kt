package com.selralin.keyless.logging.loguploader

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPOutputStream

/**
 * Default [DataCompressor] implementation backed by [GZIPOutputStream].
 *
 * Compresses the input bytes using GZIP and returns the result.
 * Returns an empty array if [data] is empty.
 *
 * Thread-safe: each call to [compress] operates on a fresh output stream.
 */
class GzipCompressor : DataCompressor {
    /**
     * Compresses [data] with GZIP.
     *
     * @param data Raw bytes to compress. Returns an empty array if the input is empty.
     * @return GZIP-compressed bytes, or an empty array if [data] is empty.
     */
    @Throws(IOException::class)
    override fun compress(data: ByteArray): ByteArray {
        if (data.isNotEmpty()) {
            val byteArrayOutputStream = ByteArrayOutputStream()
            val gzipStream = GZIPOutputStream(byteArrayOutputStream)
            // Closing the stream via use writes the GZIP trailer; reading the buffer before close
            // would yield truncated data.
            gzipStream.use {
                gzipStream.write(data)
            }

            return byteArrayOutputStream.toByteArray()

        } else {
            // Empty input gives empty output rather than a GZIP header with no payload.
            return ByteArray(0)
        }
    }
}
