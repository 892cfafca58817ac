/*
 * WorkManager job that syncs feature flags into SharedPreferences. doWork first consults the
 * shared Cooldown and returns success without doing anything if the cooldown is active. Otherwise
 * it deletes stored keys that carry ffPrefix but are not FeatureFlag entries. It then requests
 * each FeatureFlag through SelralinApi and saves the returned isEnabled under the flag's own
 * string.
 */
package com.selralin.sharedcode.featureFlags

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.selralin.mobile.sdk.logging.InternalAppLogging

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FeatureFlagsWorker(
    appContext: Context,
    workerParams: WorkerParameters,
    private val sharedPreferences: SharedPreferences,
    private val apiClient: SelralinApi,
    private val ffPrefix: String?,
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {

        // checkCooldown both evaluates and restarts the window, so it must run before isCooldown
        // is read. A null debouncer lets the work proceed.
        val cooldown = Cooldown.getDebouncer()
        cooldown?.checkCooldown()

        if (cooldown != null && cooldown.isCooldown) {
            Log.d("FeatureFlagsWorker", "Cooldown active, skipping work")
            return Result.success()
        }

        try {
            val featureFlagKeys = FeatureFlag.values().map { it.flag }

            cleanupFeatureFlags(featureFlagKeys.toSet())

            fetchAndStoreFeatureFlags(apiClient, featureFlagKeys)
        } catch (e: Exception) {
            e.printStackTrace()
            // Only thrown exceptions reach here. Errors handed to the API callback are just
            // logged, so the job still ends in success.
            return Result.failure()
        }
        return Result.success()
    }

    private suspend fun fetchAndStoreFeatureFlags(apiClient: SelralinApi, featureFlags: List<String>) {
        for (featureFlag in featureFlags) {
            val params = GetFeatureFlagParams(featureFlag, "")

            // Flags are requested one at a time on the IO dispatcher. A callback with both result
            // and error null stores nothing.
            withContext(Dispatchers.IO) {
                apiClient.call(params) { result, error ->
                    if (result != null) {
                        Log.d("FeatureFlagsWorker", "Feature flag fetched: $featureFlag")
                        InternalAppLogging.appLogger
                            ?.error(TAG, "Feature flag fetched: $featureFlag isEnabled: ${result.isEnabled}")

                        storeFeatureFlag(featureFlag, result.isEnabled)
                    } else if (error != null) {
                        InternalAppLogging.appLogger
                            ?.error(TAG, "fetchAndStoreFeatureFlags function error. Error message: ${error.message}")
                        Log.e("FeatureFlagsWorker", "Error fetching feature flag: $featureFlag")
                    }
                }
            }
        }
    }

    private fun cleanupFeatureFlags(featureFlagKeys: Set<String>) {
        val allKeys = sharedPreferences.all?.keys

        // With no prefix, nothing is removed. For example, with prefix "DRIVE." a stored
        // "DRIVE.OLD" is deleted, while "DRIVE.ANDROID_ONLY_USER_AGENT_KILL_SWITCH" is kept.
        if (ffPrefix == null) {
            Log.d("FeatureFlagsWorker", "Nothing to cleanup")
            return
        } else {
            Log.d("FeatureFlagsWorker", "Checking feature flag prefix: $ffPrefix")
        }

        allKeys?.forEach { key ->
            // Only remove flags that are NOT in our featureFlagKeys set
            if (key.startsWith(ffPrefix) && !featureFlagKeys.contains(key)) {
                sharedPreferences.edit().remove(key).apply()
            }
        }
    }

    /**
     * The key is the flag string itself, the same key that cleanup keeps. apply writes
     * asynchronously.
     */
    fun storeFeatureFlag(featureFlag: String, isEnabled: Boolean) {
        with(sharedPreferences.edit()) {
            this?.putBoolean(featureFlag, isEnabled)?.apply()
        }
    }

    companion object {
        const val TAG = "FeatureFlagsWorker"
    }
}
