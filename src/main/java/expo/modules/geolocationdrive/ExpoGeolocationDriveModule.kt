/*
 * Exposes three JavaScript functions that drive GeoForegroundService. captureWebView and
 * startGeolocation pass the current activity to GeoStore.captureWebView on the UI thread.
 * startGeolocation first checks location permission and reports failures as JSON error objects
 * through GeoStore.deliverToWebView, then starts the service. stopGeolocation sends the same
 * service a STOP action instead of calling stopService.
 */
package expo.modules.geolocationdrive

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ExpoGeolocationDriveModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ExpoGeolocationDrive")

    /**
     * Captures the current WebView reference on the UI thread.
     */
    Function("captureWebView") {
      // If there is no current activity, the call silently does nothing.
      val activity = appContext.currentActivity ?: return@Function
      activity.runOnUiThread {
        GeoStore.captureWebView(activity)
      }
    }

    Function("startGeolocation") {
      val context = appContext.reactContext ?: return@Function

      // Fine or coarse location permission is required.
      val fineLocation = ContextCompat.checkSelfPermission(
        context, Manifest.permission.ACCESS_FINE_LOCATION
      ) == PackageManager.PERMISSION_GRANTED

      val coarseLocation = ContextCompat.checkSelfPermission(
        context, Manifest.permission.ACCESS_COARSE_LOCATION
      ) == PackageManager.PERMISSION_GRANTED

      // Either permission is enough. Error codes 1 and 2 below match the W3C Geolocation
      // PositionError codes named in their messages.
      if (!fineLocation && !coarseLocation) {
        Log.w("DriveGeo", "startGeolocation: location permission not granted")
        GeoStore.deliverToWebView("{\"error\":{\"code\":1,\"message\":\"MODULE_GEOLOCATION_ERROR: PERMISSION_DENIED\"}}")
        return@Function
      }

      // Capture the WebView if it hasn't been captured yet
      val activity = appContext.currentActivity
      // Capture happens only when the stored reference or its target is null. It is posted to the
      // UI thread, so it may finish after the service has started.
      if (activity != null && GeoStore.webViewRef.get()?.get() == null) {
        activity.runOnUiThread {
          GeoStore.captureWebView(activity)
        }
      }

      // Start the foreground service
      try {
        val intent = Intent(context, GeoForegroundService::class.java)
        ContextCompat.startForegroundService(context, intent)
      } catch (e: Exception) {
        Log.e("DriveGeo", "startForegroundService failed: ${e.message}")
        GeoStore.deliverToWebView("{\"error\":{\"code\":2,\"message\":\"MODULE_GEOLOCATION_ERROR: POSITION_UNAVAILABLE\"}}")
      }
    }

    Function("stopGeolocation") {
      val context = appContext.reactContext ?: return@Function
      try {
        val intent = Intent(context, GeoForegroundService::class.java)
        intent.action = "expo.modules.geolocationdrive.GeoForegroundService.action.STOP"
        // The stop request also goes through startForegroundService, so the service still has to
        // call startForeground before it handles STOP.
        ContextCompat.startForegroundService(context, intent)
      } catch (e: Exception) {
        Log.e("DriveGeo", "stopGeolocation failed: ${e.message}")
      }
    }
  }
}
