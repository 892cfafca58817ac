package com.selralin.keyless.logging.loguploader

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

/**
 * [UploadScheduler] implementation for demo mode that schedules an immediate one-time
 * upload worker. The worker re-enqueues itself every minute, creating a lightweight
 * upload loop during demo scenarios.
 *
 * Uses [DemoUploadWorker] which wraps [DefaultUploadWorker] and reschedules itself
 * after 1 minute so that demo logs are uploaded promptly.
 */
class DemoUploadScheduler(private val appContext: Context) : UploadScheduler {

    companion object {
        const val DEMO_WORKER_TAG = "DEMO_KEYLESS_UPLOAD_WORKER_TAG"
        const val DEMO_WORKER_NAME = "DemoUploadWorker"
    }

    override fun initialize() {
        Log.d("DemoUploadScheduler", "Initializing demo log upload scheduler")
        
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // No initial delay, so the first demo upload runs as soon as a network is connected.
        val workRequest = OneTimeWorkRequest.Builder(DemoUploadWorker::class.java)
            .addTag(DEMO_WORKER_TAG)
            .setConstraints(constraints)
            .build()

        // REPLACE under the same name used by DemoUploadWorker means starting demo mode cancels
        // any pending self-scheduled run, so only one loop exists.
        WorkManager.getInstance(appContext).enqueueUniqueWork(
            DEMO_WORKER_NAME,
            ExistingWorkPolicy.REPLACE,
            workRequest
        )
    }
}
