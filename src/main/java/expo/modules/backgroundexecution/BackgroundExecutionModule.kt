/*
 * Exposes two JS functions that start or stop a separately declared keep-alive service by sending
 * it explicit intents through startForegroundService. Both resolve the React context first and
 * return null to JS whether the call succeeds, fails or has no context.
 */
package expo.modules.backgroundexecution

import android.content.ComponentName
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

private const val KEEP_ALIVE_SERVICE_CLASS =
    "expo.modules.geolocationdrive.DriveKeepAliveService"

class BackgroundExecutionModule : Module() {

    override fun definition() = ModuleDefinition {
        Name("BackgroundExecution")

        Function("startKeepAlive") {
            // Without a React context nothing is sent and JS still receives null.
            val context = appContext.reactContext ?: return@Function null
            try {
                val intent = Intent().apply {
                    component = ComponentName(
                        context,
                        "expo.modules.geolocationdrive.DriveKeepAliveService"
                    )
                }
                // Any exception, such as a missing service class or a start being refused, is
                // caught and only logged.
                ContextCompat.startForegroundService(context, intent)
                Log.d("DriveKeepAlive", "startKeepAlive called from JS")
            } catch (e: Exception) {
                Log.e("DriveKeepAlive", "startForegroundService failed: ${e.message}")
            }
            null
        }

        Function("stopKeepAlive") {
            val context = appContext.reactContext ?: return@Function null
            try {
                val intent = Intent().apply {
                    component = ComponentName(
                        context,
                        "expo.modules.geolocationdrive.DriveKeepAliveService"
                    )
                    // Stopping is only a request: the same service is started with this action
                    // string, and the service has to act on it.
                    action = "expo.modules.geolocationdrive.DriveKeepAliveService.action.STOP"
                }
                ContextCompat.startForegroundService(context, intent)
                Log.d("DriveKeepAlive", "stopKeepAlive called from JS")
            } catch (e: Exception) {
                Log.e("DriveKeepAlive", "stopKeepAlive failed: ${e.message}")
            }
            null
        }
    }
}
