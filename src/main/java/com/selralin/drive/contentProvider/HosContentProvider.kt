/*
 * Answers HOS queries by calling a handler registered on HosBridge and parsing the JSON string it
 * returns into a response object. Each public method blocks its caller with runBlocking on G_2.b
 * while requestHosData suspends until the handler calls back. A missing handler makes
 * requestHosData throw, and that exception leaves runBlocking and reaches the caller of either
 * method. A Failure result is logged and null is returned.
 */
package com.selralin.drive.contentProvider

import serialization.JsonMapper

import android.util.Log

import com.selralin.mobile.sdk.models.enums.SelralinDriveError
import com.selralin.mobile.sdk.module.Failure
import com.selralin.mobile.sdk.module.Result
import com.selralin.mobile.sdk.module.Success

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.runBlocking

import s4.G_2

import bridge.ContentProviderBase
import bridge.HosBridge

class HosContentProvider : ContentProviderBase() {

    companion object {
        val TAG = HosContentProvider::class.java.name
    }

    // Asks the running Drive app (JS layer) for HOS data; fails when no handler is registered.
    private suspend fun requestHosData(version: String) : Result = suspendCoroutine { ct ->
        val bridge = HosBridge.instance
        val handler = bridge?.handler
        // The handler gets the version and a completion callback, and resuming the continuation
        // there hands its Result back. If the handler never calls back, the coroutine and the
        // blocked caller wait indefinitely.
        handler?.let {
            it(version, { result -> ct.resume(result) })
        } ?: ct.resumeWithException(com.selralin.mobile.sdk.Error(SelralinDriveError.OPENCAB_ERROR, "Please ensure Selralin Drive App is running in the background"))
    }

    override fun hosData(version: String): HOSDataResponse? {
        var result : HOSDataResponse? = null
        runBlocking(G_2.b) { requestHosData(version) }
                ?.let {
                    // The try covers only the cast and the parse. A non-String value or malformed
                    // JSON is logged, and null is returned.
                    try {
                        when (it) {
                            is Success -> {
                                val json = it.value as String
                                result = JsonMapper().parse(HOSDataResponse::class.java, json)
                                Log.d(TAG, "HOS Response from JS Layer as string :" + result)
                            }
                            is Failure -> Log.e(TAG, "Failure: ${it.reason}")
                        }
                    } catch(e: Exception) {
                        Log.e(TAG, "Failure try catch: ${e.message}")
                    }
                }
        return result
    }

    override fun hosStatusV2(version: String) : HOSStatusV2Response? {
        var result : HOSStatusV2Response? = null

        runBlocking(G_2.b) { requestHosData(version) }
                ?.let {
                    // No try/catch here, unlike hosData, so a cast or parse exception propagates
                    // to the caller.
                    when (it) {
                        is Success -> {
                            val json = it.value as String
                            result = JsonMapper().parse(HOSStatusV2Response::class.java, json)
                            Log.d(TAG, "HOS Response from JS Layer:" + result)
                        }
                        is Failure -> Log.e(TAG, "Failure: ${it.reason}")
                    }
                }
        return result
    }
}
