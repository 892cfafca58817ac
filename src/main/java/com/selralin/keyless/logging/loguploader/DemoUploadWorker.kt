/*
 * Runs the regular upload worker inline and then queues the next one-minute run, whatever the
 * upload result was. Together with DemoUploadScheduler, this forms a self-renewing chain under one
 * unique work name, with each request requiring a connected network.
 */
package com.selralin.keyless.logging.loguploader

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * WorkManager worker that runs [DefaultUploadWorker] and then schedules itself
 * to run again in 1 minute.
 */
class DemoUploadWorker(
    val appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    /**
     * Built directly with this worker's own parameters, so it sees the same input data and id.
     */
    private val delegateWorker = DefaultUploadWorker(appContext, params)

    init {
        Log.d("DemoUploadWorker", "Initializing demo log upload worker")
    }

    override suspend fun doWork(): Result {

        // If the delegate throws, the exception propagates before the next run is queued, which
        // ends the chain.
        val result = delegateWorker.doWork()
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val demoWorkRequestUpload = OneTimeWorkRequest.Builder(DemoUploadWorker::class.java)
            .addTag(DemoUploadScheduler.DEMO_WORKER_TAG) // Use unique tag "DEMO_KEYLESS_UPLOAD_WORKER_TAG" for this one
            .setConstraints(constraints)
            .setInitialDelay(1, TimeUnit.MINUTES)
            .build()

        // Uses the scheduler's unique name, so calling initialize again replaces this pending
        // request.
        WorkManager.getInstance(appContext).enqueueUniqueWork(
            DemoUploadScheduler.DEMO_WORKER_NAME,
            ExistingWorkPolicy.REPLACE,
            demoWorkRequestUpload
        )

        return result
    }
}
