package com.selralin.drive

import android.app.Application
import android.content.SharedPreferences
import android.util.Log
import androidx.work.Configuration
import com.selralin.mobile.sdk.DriveSdkConfig
import com.selralin.sharedcode.featureFlags.SelralinApi
import com.selralin.sharedcode.featureFlags.SelralinWorkerFactory
import prefs.PreferenceStorage

/**
 * Supplies the WorkManager configuration on demand, so workers are built by SelralinWorkerFactory
 * with shared preferences and the current server address.
 */
class SelralinDriveApplication : Application(), Configuration.Provider {

    override val workManagerConfiguration: Configuration
        get() {
            val prefs = PreferenceStorage.accessor.getPreferences(applicationContext) as SharedPreferences
            // Reads DriveSdkConfig.serverAddress at the moment WorkManager first asks for its
            // configuration.
            val api = SelralinApi(DriveSdkConfig.serverAddress)
            return Configuration.Builder()
                .setMinimumLoggingLevel(Log.DEBUG)
                .setWorkerFactory(SelralinWorkerFactory(prefs, api))
                .build()
        }
}
