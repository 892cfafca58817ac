package com.selralin.keyless.utils

import android.os.Build
import java.net.URI

/**
 * Read-only build and device facts for logs and reports. Each getter is evaluated again on every
 * access.
 */
object BuildConfigProvider {
    /**
     * Keyless SDK version
     */
    @JvmStatic
    val keylessSdkVersion: String
        get() = "1.2.2"

    /**
     * os version the sdk is running on
     */
    @JvmStatic
    val OSVersion: String
        get() = Build.VERSION.RELEASE

    /**
     * android sdk int the sdk is running on
     */
    @JvmStatic
    val androidSdkInt: Int
        get() = Build.VERSION.SDK_INT

    /**
     * hardware model the sdk is running on
     */
    @JvmStatic
    val hardwareModel: String
        get() = Build.MODEL

    /**
     * Log ingestion service host
     */
    @JvmStatic
    val logIngestionServiceHost: String
        get() = URI(logIngestionServiceUrl).host

    /**
     * Log ingestion endpoint; the system property keyless.logIngestionServiceUrl points it elsewhere
     */
    @JvmStatic
    val logIngestionServiceUrl: String
        get() = System.getProperty("keyless.logIngestionServiceUrl") ?: "https://log-ingestion.example/v1/sdk-logs"
}
