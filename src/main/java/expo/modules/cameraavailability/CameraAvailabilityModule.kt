/*
 * Exposes an async JavaScript function that reports whether this device can use a camera, checking
 * both the declared system feature and the Camera2 camera ID list.
 */
package expo.modules.cameraavailability

import android.content.Context
import android.hardware.camera2.CameraManager
import android.util.Log

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class CameraAvailabilityModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ExpoCameraAvailability")

    AsyncFunction("isAvailable") {
      // With no React context there is nothing to query, so the answer is false.
      val context = appContext.reactContext ?: return@AsyncFunction false
      val pm = context.packageManager

      // A camera counts as available only when the feature is declared and at least one camera is enumerated.
      val hasCamera = pm.hasSystemFeature("android.hardware.camera.any")
      val cameraCount = try {
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        cameraManager.cameraIdList.size
      } catch (e: Exception) {
        Log.e("CameraAvailability", "Error getting camera count: ${e.message}")
        0
      }

      hasCamera && cameraCount > 0
    }
  }
}
