package com.selralin.keyless.logging.loguploader

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Default [ConnectionProvider] implementation backed by [URL.openConnection].
 */
class HttpURLConnectionProvider : ConnectionProvider {
    /**
     * Opens a connection to [url] and returns the raw [HttpURLConnection].
     *
     * @param url Full endpoint URL string.
     * @throws IOException If the URL is malformed or the connection cannot be opened.
     */
    @Throws(IOException::class)
    override fun getConnection(url: String): HttpURLConnection {
        // The cast throws ClassCastException for URLs whose scheme does not open an HTTP
        // connection, such as file URLs.
        return URL(url).openConnection() as HttpURLConnection
    }
}
