/*
 * Runs an HTTP server on loopback at a port the system picks. It checks each request to
 * /v1/sdk-logs for method, bearer prefix and gzip encoding, in that order, and only then unzips
 * and parses the body. A batch is stored in uploads only while status is 200; any other status is
 * still sent back, but the batch is dropped. requests counts every hit, rejected ones included.
 */
package com.selralin.keyless

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream

/**
 * Small local replacement of the log ingestion service, on loopback only: POST /v1/sdk-logs with a
 * bearer token and a gzip JSON body {"logs":[...]}. Keeps the logs it accepted.
 */
class LogIngestionService : AutoCloseable {
    class Upload(val headers: Map<String, String>, val logs: List<JSONObject>)

    val uploads = CopyOnWriteArrayList<Upload>()
    @Volatile var requests = 0
    /** Status to answer an authorised upload with. */
    @Volatile var status = 200
    /**
     * Port 0 lets the system choose a free port, which url reads back; a backlog of 0 takes the
     * system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/v1/sdk-logs"

    init {
        server.createContext("/v1/sdk-logs") { exchange ->
            requests++
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val code = when {
                exchange.requestMethod != "POST" -> 405
                headers["authorization"]?.startsWith("Bearer ") != true -> 401
                headers["content-encoding"] != "gzip" -> 415
                else -> {
                    val body = GZIPInputStream(exchange.requestBody).readBytes().decodeToString()
                    val logs = JSONObject(body).getJSONArray("logs")
                    if (status == 200) uploads += Upload(headers, (0 until logs.length()).map { logs.getJSONObject(it) })
                    status
                }
            }
            val answer = if (code == 200) "{\"accepted\":true}".toByteArray() else ByteArray(0)
            // A length of -1 tells HttpServer there is no body, whereas 0 would mean chunked
            // encoding.
            exchange.sendResponseHeaders(code, if (answer.isEmpty()) -1 else answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
