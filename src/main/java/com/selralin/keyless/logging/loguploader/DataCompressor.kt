package com.selralin.keyless.logging.loguploader

import java.io.IOException

/**
 * Abstraction over payload compression, so uploads can be tested
 * without real compression (GZIP).
 */
interface DataCompressor {

    /**
     * Compresses [data] and returns the compressed bytes.
     * Returns an empty array if [data] is empty.
     */
    @Throws(IOException::class)
    fun compress(data: ByteArray): ByteArray
}
