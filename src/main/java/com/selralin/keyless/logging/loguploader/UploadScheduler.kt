package com.selralin.keyless.logging.loguploader

internal interface UploadScheduler {
    /**
     * Performs any initial logic when the scheduler is initialized.
     */
    fun initialize()

    /**
     * Shared so every scheduler enqueues under one unique work name.
     */
    companion object {
        /**
         * A unique name that represents the upload work.
         */
        const val WORK_NAME = "KeylessLogUploadWork"
    }
}
