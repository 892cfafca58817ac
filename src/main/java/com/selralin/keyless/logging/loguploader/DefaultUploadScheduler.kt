package com.selralin.keyless.logging.loguploader

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Default [UploadScheduler] implementation that enqueues a periodic WorkManager
 * job to upload logs every 1 hour.
 *
 * The worker is scheduled with [ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE]
 * so that calling [initialize] multiple times is safe.
 *
 * @param context Context used to obtain the [WorkManager] instance.
 */
class DefaultUploadScheduler(private val context: Context) : UploadScheduler {

    override fun initialize() {
        Log.d("DefaultUploadScheduler", "Initializing log uploader")
        
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Runs RouterWorker once an hour, but only while a network connection is available because
        // of the constraint above.
        val workRequest = PeriodicWorkRequest.Builder(RouterWorker::class.java, 1, TimeUnit.HOURS)
            .addTag(WORKER_TAG)
            .setConstraints(constraints)
            .build()

        // Enqueuing under one unique name keeps a single periodic upload job; calling this again
        // cancels the current one and starts a fresh hourly schedule.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "KeylessLogUploadWork",
            ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
            workRequest
        )
    }

    companion object {
        const val WORKER_TAG = "KEYLESS_UPLOAD_WORKER_TAG"
    }
}
