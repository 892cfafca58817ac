/*
 * onStartCommand always enters the foreground first. It then either stops everything for
 * ACTION_STOP, or marks the service active and starts location updates on the main looper. Each
 * location fix becomes a JSON string that GeoStore pushes into the WebView. Later start commands
 * reuse the running subscription, and every start or stop rewrites the active flag in shared
 * preferences.
 */
package expo.modules.geolocationdrive

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.ServiceCompat
import org.json.JSONObject

/**
 * Foreground service that follows the device's location and hands each position to the page
 * through [GeoStore], in the W3C GeolocationPosition shape. While it runs, geo_service_active is
 * set so GeoBootReceiver restarts it after a reboot.
 */
class GeoForegroundService : Service() {

    companion object {
        private const val TAG = "DriveGeo"
        const val ACTION_STOP = "expo.modules.geolocationdrive.GeoForegroundService.action.STOP"
        const val PREFS_NAME = "GeoForegroundServicePrefs"
        const val KEY_ACTIVE = "geo_service_active"
        /**
         * Minimum time between updates, 1000 ms; the distance filter passed with it is 0, so a fix
         * is not held back when the device barely moves.
         */
        private const val UPDATE_INTERVAL_MS = 1_000L
    }

    private var locationManager: LocationManager? = null

    /**
     * A single listener instance, so that removeUpdates matches the one registered in
     * startUpdates.
     */
    private val listener = LocationListener { location -> GeoStore.deliverToWebView(positionJson(location)) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        DriveNotificationHelper.ensureChannel(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Reached through startForegroundService for a stop request too, so startForeground
        // comes first.
        startAsForeground()

        // START_NOT_STICKY keeps the system from recreating the service after a stop, and the
        // cleared flag keeps a reboot from restarting it.
        if (intent?.action == ACTION_STOP) {
            setActive(false)
            stopUpdates()
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        // START_STICKY: if the process is killed, the system recreates the service and calls
        // onStartCommand with a null intent, which is not ACTION_STOP, so updates resume.
        setActive(true)
        startUpdates()
        return START_STICKY
    }

    private fun startAsForeground() {
        try {
            ServiceCompat.startForeground(
                this,
                DriveNotificationHelper.NOTIFICATION_ID,
                DriveNotificationHelper.build(this),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
            )
        } catch (e: Exception) {
            // A refused foreground start is only logged; the start command still goes on to
            // request updates.
            Log.e(TAG, "startForeground failed", e)
        }
    }

    private fun startUpdates() {
        // Prevents a second subscription when the service receives repeated start commands.
        if (locationManager != null) return
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Fine location gets GPS fixes; with coarse location only, the network provider answers.
        val provider = if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager.GPS_PROVIDER
        } else {
            LocationManager.NETWORK_PROVIDER
        }
        try {
            manager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0f, listener, Looper.getMainLooper())
            // Set only after the request succeeds, so a failed request leaves it null and the next
            // start command tries again.
            locationManager = manager
        } catch (e: SecurityException) {
            Log.w(TAG, "location permission missing: ${e.message}")
            // Codes 1 and 2 are the W3C GeolocationPositionError values PERMISSION_DENIED and
            // POSITION_UNAVAILABLE.
            GeoStore.deliverToWebView(errorJson(1, "PERMISSION_DENIED"))
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "location provider unavailable: ${e.message}")
            GeoStore.deliverToWebView(errorJson(2, "POSITION_UNAVAILABLE"))
        }
    }

    private fun stopUpdates() {
        locationManager?.removeUpdates(listener)
        locationManager = null
    }

    private fun setActive(active: Boolean) {
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_ACTIVE, active).apply()
    }

    /**
     * Produces, for example,
     * {"coords":{"latitude":52.1,"longitude":4.3,"accuracy":12.0,"altitude":null,...},"timestamp":ms};
     * any value the fix lacks becomes JSON null.
     */
    private fun positionJson(location: Location): String {
        val coords = JSONObject()
            .put("latitude", location.latitude)
            .put("longitude", location.longitude)
            .put("accuracy", location.accuracy.toDouble())
            .put("altitude", if (location.hasAltitude()) location.altitude else JSONObject.NULL)
            .put("altitudeAccuracy", if (location.hasVerticalAccuracy()) location.verticalAccuracyMeters.toDouble() else JSONObject.NULL)
            .put("heading", if (location.hasBearing()) location.bearing.toDouble() else JSONObject.NULL)
            .put("speed", if (location.hasSpeed()) location.speed.toDouble() else JSONObject.NULL)
        return JSONObject().put("coords", coords).put("timestamp", location.time).toString()
    }

    /**
     * Example: code 1 with PERMISSION_DENIED gives
     * {"error":{"code":1,"message":"MODULE_GEOLOCATION_ERROR: PERMISSION_DENIED"}}.
     */
    private fun errorJson(code: Int, name: String) =
        "{\"error\":{\"code\":$code,\"message\":\"MODULE_GEOLOCATION_ERROR: $name\"}}"

    override fun onDestroy() {
        // Leaves the active flag untouched; only the ACTION_STOP path clears it.
        stopUpdates()
        super.onDestroy()
    }
}
