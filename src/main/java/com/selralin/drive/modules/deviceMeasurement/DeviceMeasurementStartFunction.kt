/*
 * Checks the preconditions for the JavaScript "start" call and, if all pass, starts device
 * measurements on the module, answering through the callback once. The checks run in a fixed order
 * (location permissions, u0.b_2.a on the location manager, sensor presence, then the running
 * flag), and the first one that fails decides the Failure sent.
 */
package com.selralin.drive.modules.deviceMeasurement

import a3.k_2
import com.selralin.mobile.sdk.Error
import com.selralin.mobile.sdk.models.enums.SelralinDriveError
import com.selralin.mobile.sdk.module.ModuleFunction
import com.selralin.mobile.sdk.module.Success
import measurement.DeviceMeasurementModule

class DeviceMeasurementStartFunction(override val module: DeviceMeasurementModule) :
  ModuleFunction {

  override val name = "start"

  override fun handleJavascriptCall(args: String?, jsCallback: k_2) {
    // Check location permissions
    val permissionHelper = module.permissionHelper

    // From Android 12 (API 31, S) both fine and coarse location are required; on older versions
    // only fine location is checked.
    @Suppress("DEPRECATION")
    val locationPermissions = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
      java.util.ArrayList<String>().apply {
        add(android.Manifest.permission.ACCESS_FINE_LOCATION)
        add(android.Manifest.permission.ACCESS_COARSE_LOCATION)
      }.toTypedArray()
    } else {
      arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION)
    }

    val response = when {
      // all() needs every listed permission granted, so a single missing permission yields
      // PERMISSION_DENIED.
      locationPermissions.all { permissionHelper.isPermissionGranted(it) }.not() -> {
        com.selralin.mobile.sdk.module.Failure(
          Error(
            SelralinDriveError.MODULE_GEOLOCATION_ERROR,
            SelralinDriveError.PERMISSION_DENIED.toString()
          )
        )
      }
      // A false result from u0.b_2.a for the module's location manager reports
      // LOCATION_UNAVAILABLE.
      u0.b_2.a(module.locationManager).not() -> {
        com.selralin.mobile.sdk.module.Failure(
          Error(
            SelralinDriveError.MODULE_GEOLOCATION_ERROR,
            SelralinDriveError.LOCATION_UNAVAILABLE.toString()
          )
        )
      }
      // Fails only when neither sensor exists, so a device with just an accelerometer or just a
      // gyroscope passes this check.
      module.sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER) == null &&
        module.sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_GYROSCOPE) == null -> {
        com.selralin.mobile.sdk.module.Failure(
          Error(
            SelralinDriveError.POSITION_UNAVAILABLE,
            "Required sensors not available on this device"
          )
        )
      }
      else -> {
        try {
          // Answers and returns early, so startMeasurements is not called and the final
          // jsCallback.x is skipped.
          if (module.isRunning) {
            jsCallback.x(
              com.selralin.mobile.sdk.module.Failure(
                Error(
                  SelralinDriveError.MEASUREMENT_ALREADY_RUNNING,
                  "Device measurements are already running"
                )
              )
            )
            return
          }

          if (module.startMeasurements()) {
            Success("undefined")
          } else {
            com.selralin.mobile.sdk.module.Failure(
              Error(
                SelralinDriveError.MODULE_GEOLOCATION_ERROR,
                "Failed to start device measurements"
              )
            )
          }
        } catch (e: Exception) {
          // Exceptions from isRunning or startMeasurements become OPERATION_CALL_EXCEPTION,
          // carrying the exception message when there is one.
          com.selralin.mobile.sdk.module.Failure(
            Error(
              SelralinDriveError.OPERATION_CALL_EXCEPTION,
              e.message ?: "Unknown error occurred starting device measurements"
            )
          )
        }
      }
    }

    jsCallback.x(response)
  }
}
