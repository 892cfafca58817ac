/*
 * Runs a foreground service whose only work is holding an ongoing notification so the process
 * keeps running. onCreate sets up the channel through DriveNotificationHelper before any start
 * command arrives. Each onStartCommand then promotes the service to foreground, and an ACTION_STOP
 * intent ends it.
 */
package expo.modules.geolocationdrive

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.ServiceCompat

/**
 * Foreground service that keeps the app process running in the background.
 */
class DriveKeepAliveService : Service() {

    companion object {
        private const val TAG = "DriveKeepAlive"
        const val ACTION_STOP = "expo.modules.geolocationdrive.DriveKeepAliveService.action.STOP"
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        DriveNotificationHelper.ensureChannel(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "DriveKeepAliveService starting")

        // Promotion runs even for a STOP intent, because a service launched with
        // startForegroundService must call startForeground promptly or the system raises an error.
        val foregroundStarted = startAsForeground()

        if (intent?.action == ACTION_STOP) {
            if (!foregroundStarted) {
                stopSelf(startId)
            } else if (stopSelfResult(startId)) {
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            }
            return START_NOT_STICKY
        }

        // START_STICKY asks the system to recreate the service, with a null intent, after it kills
        // the process.
        return START_STICKY
    }

    private fun startAsForeground(): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android 14+: explicit FGS type required
                ServiceCompat.startForeground(
                    this,
                    DriveNotificationHelper.NOTIFICATION_ID,
                    DriveNotificationHelper.build(this),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                )
            } else {
                startForeground(
                    DriveNotificationHelper.NOTIFICATION_ID,
                    DriveNotificationHelper.build(this)
                )
            }
            true
        } catch (e: Exception) {
            // The failure is reported as false so onStartCommand can still stop, or keep running
            // without foreground status.
            Log.e(TAG, "startAsForeground failed — service may be killed by OS", e)
            false
        }
    }

    override fun onDestroy() {
        Log.d(TAG, "DriveKeepAliveService stopping")
        super.onDestroy()
    }
}
