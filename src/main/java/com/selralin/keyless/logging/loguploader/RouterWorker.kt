/*
 * Runs an upload worker built by UploadWorkerFactory from this worker's context and parameters,
 * and returns that worker's doWork result as its own.
 */
package com.selralin.keyless.logging.loguploader

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

class RouterWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    private val workerClassName = DefaultUploadWorker::class.qualifiedName!!
    private val delegateWorker = UploadWorkerFactory().createWorker(
        context,
        workerClassName,
        params
    ) as? CoroutineWorker

    /**
     * Fails with a NULL_WORKER output message when the factory result was null or not a
     * CoroutineWorker.
     */
    override suspend fun doWork(): Result {
        return delegateWorker?.doWork() ?: Result.failure(
            Data.Builder().putString("NULL_WORKER", "No upload worker").build()
        )
    }
}
