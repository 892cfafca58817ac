/*
 * Runs as a WorkManager job that refreshes cached feature flags unless a cooldown is active.
 * doWork consults the shared Debouncer, then builds one id per DriveFeature, deletes cached
 * preference keys under the DRIVE. prefix that match no current id, and fetches each flag in turn.
 * An exception from pruning or fetching makes WorkManager retry the job.
 */
package com.selralin.drive.featureFlags

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.selralin.mobile.sdk.DriveSdkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FeatureFlagsWorker(
    private val appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        val debouncer = Debouncer.getInstance()

        // Starts a cooldown if the previous check was less than 30 minutes ago, resets it otherwise
        debouncer?.checkCooldown()

        // A null Debouncer makes this false, so flags are fetched with no cooldown.
        return if (debouncer?.isCooldown == true) {
            Log.d("FeatureFlagsWorker", "Cooldown active, skipping work")
            // Returning success ends the worker without fetching any flag
            Result.success()
        } else {
            val api = ApiClient(DriveSdkConfig.serverAddress)

            try {
                // Example: a feature named X gives the id DRIVE.X, used both as the request flag
                // and as a cache key kept by pruning.
                val flagIds = DriveFeature.values().map { feature -> "DRIVE.${feature.name}" }
                removeStaleFlags(flagIds.toSet())

                fetchFlags(api, flagIds)
                Result.success()
            } catch (e: Exception) {
                e.printStackTrace()
                Result.retry()
            }
        }
    }

    private suspend fun fetchFlags(api: ApiClient, flags: List<String>) {
        flags.forEach { flag ->
            val getFeaturesParams = GetFeatureFlagParams(flag, "")

            // Flags are fetched one after another, and an exception here stops the remaining
            // fetches and reaches the catch in doWork.
            withContext(Dispatchers.IO) {
                fetchFeatureFlag(api, getFeaturesParams, flag, this@FeatureFlagsWorker)
            }
        }
    }

    private fun removeStaleFlags(flags: Set<String>) {
        val prefs = FeatureFlagPreferences.get(appContext)

        // Verify if there are old cached flags in SharedPreferences that no longer exist in flags
        val currentFlagsInCache = prefs?.all?.keys
        Log.d("FeatureFlagsWorker", "Checking feature flag prefix: " + "DRIVE.")

        currentFlagsInCache?.forEach { cachedFlag ->
            if (cachedFlag.startsWith("DRIVE.") && !flags.contains(cachedFlag)) {
                prefs.edit().remove(cachedFlag).apply()
            }
        }
    }
}
