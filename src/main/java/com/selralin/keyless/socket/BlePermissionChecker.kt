package com.selralin.keyless.socket

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.selralin.keyless.errorName
import com.selralin.keyless.logging.LogFields
import com.selralin.keyless.logging.Logger
import com.selralin.keyless.utils.BuildConfigProvider

/**
 * Android implementation of PermissionChecker for Bluetooth Low Energy permissions
 * Checks Android 12+ (API 31+) BLUETOOTH_ADVERTISE and BLUETOOTH_CONNECT permissions
 */
class BlePermissionChecker(
    private val context: Context,
    private val log: Logger
) : PermissionChecker {

    companion object {
        private const val SOURCE_CONTEXT = "BlePermissionChecker"
        /**
         * Every log line from this class starts from these attributes; the + below builds a new
         * map, so the shared map itself is not changed per call.
         */
        private val DefaultAttributes = mutableMapOf(
            LogFields.SOURCE_CONTEXT.key to SOURCE_CONTEXT
        )
    }

    /**
     * API 31 is the level at which BLUETOOTH_ADVERTISE and BLUETOOTH_CONNECT became runtime
     * permissions; below it both checks pass without asking.
     */
    private fun isAndroid12OrNewer(): Boolean {
        return BuildConfigProvider.androidSdkInt >= Build.VERSION_CODES.S
    }

    /**
     * Checks if BLUETOOTH_ADVERTISE permission is granted.
     * Only required on Android 12+ (API 31+).
     * @throws PermissionError.AdvertisePermissionNotGranted if permission is not granted
     */
    override fun checkAdvertisePermission() {
        if (isAndroid12OrNewer()) {
            // Anything but PERMISSION_GRANTED, including PERMISSION_DENIED, counts as not granted.
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_ADVERTISE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The error is logged before the throw so the failure is recorded even if the
                // caller swallows the exception.
                log.e(
                    "Advertise permission not granted",
                    attributes = DefaultAttributes + mapOf(LogFields.ERROR.key to PermissionError.AdvertisePermissionNotGranted.errorName)
                )
                throw PermissionError.AdvertisePermissionNotGranted
            }
        }
    }

    /**
     * Checks if BLUETOOTH_CONNECT permission is granted.
     * Only required on Android 12+ (API 31+).
     * @throws PermissionError.ConnectPermissionNotGranted if permission is not granted
     */
    override fun checkConnectPermission() {
        if (isAndroid12OrNewer()) {
            // Same rule as the advertise check: any result other than PERMISSION_GRANTED throws.
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                log.e(
                    "Connect permission not granted",
                    attributes = DefaultAttributes + mapOf(LogFields.ERROR.key to PermissionError.ConnectPermissionNotGranted.errorName)
                )
                throw PermissionError.ConnectPermissionNotGranted
            }
        }
    }
}
