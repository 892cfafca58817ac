/*
 * Reads the geo_service_active flag from GeoForegroundServicePrefs, the store where that flag is
 * kept. When the permission check fails it clears the flag, so later boots skip the restart until
 * the flag is set again.
 */
package expo.modules.geolocationdrive

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Restarts GeoForegroundService after a device reboot if location tracking
 * was active before the reboot.
 *
 * Only restarts if:
 * - The service was running before reboot
 * - Location permission is still granted
 */
class GeoBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Other broadcasts are ignored. A missing flag defaults to false, so tracking never
        // restarts on a fresh install.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return

        val prefs = context.getSharedPreferences("GeoForegroundServicePrefs", Context.MODE_PRIVATE)
        val wasRunning = prefs.getBoolean("geo_service_active", false)

        if (!wasRunning) {
            Log.d("DriveGeo", "GeoBootReceiver: location was not active before reboot, skipping restart")
            return
        }

        if (!hasBootLocationPermission(context)) {
            prefs.edit().putBoolean("geo_service_active", false).apply()
            Log.w("DriveGeo", "GeoBootReceiver: location permission not granted, skipping restart")
            return
        }

        Log.d("DriveGeo", "GeoBootReceiver: restarting GeoForegroundService after reboot")
        val serviceIntent = Intent(context, GeoForegroundService::class.java)
        // The intent has no action, so it is a plain start request rather than STOP.
        ContextCompat.startForegroundService(context, serviceIntent)
    }

    private fun hasBootLocationPermission(context: Context): Boolean {
        val fineLocation = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarseLocation = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Before Android 10, background location came with the foreground grant, so it counts as
        // allowed. From Q onward, ACCESS_BACKGROUND_LOCATION must be granted explicitly.
        val backgroundLocationAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Example on Android 12: coarse and background granted with fine denied gives true, while
        // fine granted with background denied gives false.
        return (fineLocation || coarseLocation) && backgroundLocationAllowed
    }
}
