/*
 * Supplies WorkManager with a factory that builds FeatureFlagsWorker with the shared preferences
 * and SelralinApi given at construction, plus an optional cleanup prefix read from the work's
 * input data. For any other worker class it returns null, so WorkManager falls back to its default
 * creation.
 */
package com.selralin.sharedcode.featureFlags

import android.content.Context
import android.content.SharedPreferences
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters

/**
 * Creates [FeatureFlagsWorker] instances with the shared preferences and API they need.
 */
class SelralinWorkerFactory(
    private val sharedPreferences: SharedPreferences,
    private val selralinApi: SelralinApi
) : WorkerFactory() {
    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): ListenableWorker? {
        return when (workerClassName) {
            FeatureFlagsWorker::class.java.name -> {
                // A missing key or a non-String value yields null here rather than failing.
                val ffPrefixCleanup = workerParameters.inputData.keyValueMap[FF_PREFIX_CLEANUP] as? String
                FeatureFlagsWorker(
                    appContext,
                    workerParameters,
                    sharedPreferences,
                    selralinApi,
                    ffPrefixCleanup
                )
            }

            else -> null
        }
    }

    companion object {
        /**
         * Key under which the work request's input data must carry the cleanup prefix as a String.
         */
        const val FF_PREFIX_CLEANUP = "FF_PREFIX_CLEANUP"
    }
}
