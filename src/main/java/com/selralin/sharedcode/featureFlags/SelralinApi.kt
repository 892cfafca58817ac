package com.selralin.sharedcode.featureFlags

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

/**
 * Calls the `GetFeatureFlag` endpoint of the API on a given server.
 *
 * @param server The host name of the server to be called
 * @param logRawJson Whether to log raw JSON in requests and responses
 */
class SelralinApi(private val server: String, private val logRawJson: Boolean = false) {
    /**
     * Calls the `GetFeatureFlag` endpoint on the [server] property as defined in the constructor.
     *
     * @param params The parameters for the `GetFeatureFlag` endpoint
     * @param callback Which does work when the endpoint responds with data or an error.
     */
    suspend fun call(
        params: GetFeatureFlagParams,
        callback: (GetFeatureFlagResult?, ApiError?) -> Unit
    ) {
        try {
            val url = URL(apiUrl)

            val jsonMapper = JsonMapper()
            val request = ApiRequest(method = "GetFeatureFlag", params)
            val jsonData = jsonMapper.encode(request)
            if (logRawJson) {
                Log.d(TAG, "SelralinApi posting $jsonData")
            }

            // Opening the connection, writing the request and reading the response are done on
            // the IO dispatcher, so a caller on the main thread does no network work.
            val result = withContext(Dispatchers.IO) {
                url.openConnection() as HttpURLConnection
            }

            val responseData = withContext(Dispatchers.IO) {
                result.requestMethod = "POST"
                result.doOutput = true
                result.setRequestProperty("Content-Type", "application/json")
                result.outputStream.use { outputStream ->
                    outputStream.write(jsonData.toByteArray())
                }

                // Only status 200 reads the normal stream; any other code reads the error stream,
                // which may be null and then yields no response data.
                if (result.responseCode == 200) {
                    result.inputStream.bufferedReader().use { it.readText() }
                } else {
                    result.errorStream?.bufferedReader()?.use { it.readText() }
                }
            }
            if (logRawJson) {
                Log.d(TAG, "SelralinApi received $responseData")
            }

            // A non-200 response reaches the callback as an error, with its body if it has one.
            if (result.responseCode != 200) {
                return callback(null, ApiError.Unknown(Exception("HTTP ${result.responseCode}: $responseData")))
            }
            if (responseData != null) {
                val response =
                    jsonMapper.decode(GetFeatureFlagResponseApi::class.java, responseData)
                return callback(response?.result, null)
            }

            // The callback always gets exactly one of result or error.
            return callback(null, ApiError.Unknown(Exception("No response data")))
        } catch (e: Exception) {
            when (e) {
                is CancellationException -> throw e
                is JsonEncodingException -> {
                    return callback(null, ApiError.CouldNotEncodeJson)
                }
                is MalformedURLException -> {
                    return callback(null, ApiError.InvalidUrl("${apiUrl}/GetFeatureFlag"))
                }
                else -> {
                    return callback(null, ApiError.Unknown(e))
                }
            }
        }
    }

    private val apiUrl: String
        get() {
            // The server must be a bare host name; a scheme or path in it would produce a
            // malformed or wrong URL.
            return "https://${server}/apiv1/"
        }

    companion object {
        const val TAG = "SelralinApi"
    }
}
