package com.selralin.keyless.logging.loguploader

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters

/**
 * Builds the library's upload worker, which has no (Context, WorkerParameters) constructor that
 * WorkManager could call itself; other class names are left to the default factory.
 */
internal class UploadWorkerFactory : WorkerFactory() {
    /**
     * Matches on the fully qualified class name stored with each work request. Renaming or moving
     * DefaultUploadWorker leaves already-queued work to the default factory.
     */
    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): ListenableWorker? =
        if (workerClassName == DefaultUploadWorker::class.qualifiedName) DefaultUploadWorker(appContext, workerParameters) else null
}
