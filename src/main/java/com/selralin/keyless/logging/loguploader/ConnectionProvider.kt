package com.selralin.keyless.logging.loguploader

import java.io.IOException
import java.net.HttpURLConnection

/**
 * Abstraction over opening HTTP connections, so uploads can be tested
 * without a live HTTP server.
 */
interface ConnectionProvider {
    /** Opens and returns an [HttpURLConnection] for [url]. */
    @Throws(IOException::class)
    fun getConnection(url: String): HttpURLConnection
}
