package com.selralin.drive.contentProvider

import android.app.IntentService
import android.content.Intent

/**
 * An [IntentService] subclass whose intent handler does nothing.
 */
class OpenCabProviderService : IntentService("OpenCabProviderService") {

    /**
     * Intents are accepted and dropped without any work.
     */
    override fun onHandleIntent(intent: Intent?) {}
}
