/*
 * Stops device measurements for the JavaScript "stop" call and reports the outcome through the
 * callback. When measurements are not running, nothing is stopped and Success is still returned,
 * so repeated calls succeed.
 */
package com.selralin.drive.modules.deviceMeasurement

import a3.k_2
import com.selralin.mobile.sdk.Error
import com.selralin.mobile.sdk.logging.Logger
import com.selralin.mobile.sdk.models.enums.SelralinDriveError
import com.selralin.mobile.sdk.module.ModuleFunction
import com.selralin.mobile.sdk.module.Success
import measurement.DeviceMeasurementModule

class DeviceMeasurementStopFunction(override val module: DeviceMeasurementModule) :
  ModuleFunction {

  override val name = "stop"

  override fun handleJavascriptCall(args: String?, jsCallback: k_2) {
    val response = try {
      if (module.isRunning) {
        // An error while stopping is logged and reported to the caller as a failure; isRunning
        // stays true, which allows a later retry.
        try {
          module.stopLocationService()
          // Runs only after stopLocationService returns; if that throws, the sensors are not
          // stopped.
          module.stopSensors()
          // Cleared only after both stop calls succeed.
          module.isRunning = false
          Logger.shared.info("DeviceMeasurementModule", "Measurements stopped")
        } catch (e: Exception) {
          Logger.shared.error(
            "DeviceMeasurementModule",
            "Failed to stop location service",
            e
          )
          // Rethrown so the outer catch turns it into an OPERATION_CALL_EXCEPTION failure with the
          // exception message.
          throw e
        }
      }
      Success("undefined")
    } catch (e: Exception) {
      com.selralin.mobile.sdk.module.Failure(
        Error(
          SelralinDriveError.OPERATION_CALL_EXCEPTION,
          e.message ?: "Unknown error occurred stopping device measurements"
        )
      )
    }

    jsCallback.x(response)
  }
}
