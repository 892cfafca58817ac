/*
 * Reports battery state to JS as a plugged flag and a percentage, either once on demand or
 * continuously. A one-shot query reads the sticky ACTION_BATTERY_CHANGED broadcast. Monitoring
 * registers a receiver that sends each update to BatteryStore, which pushes it into the captured
 * WebView, and also emits it as an onBatteryStatusChange event. The batteryReceiver field is
 * shared state: startMonitoring sets it, while stopMonitoring and OnDestroy unregister it and
 * clear it. Updates only reach a WebView after captureWebView has stored one.
 */
package expo.modules.batterydrive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class BatteryModule : Module() {
    private var batteryReceiver: BroadcastReceiver? = null

    override fun definition() = ModuleDefinition {
        Name("BatteryModule")

        Events("onBatteryStatusChange")

        Function("captureWebView") {
            val activity = appContext.currentActivity ?: return@Function null
            // Walking the view hierarchy is posted to the UI thread. The JS call returns before
            // the capture finishes.
            activity.runOnUiThread { BatteryStore.captureWebView(activity) }
            null
        }

        AsyncFunction("getBatteryStatus") { promise: Promise ->
            val context = appContext.reactContext
            if (context == null) {
                promise.reject("ERR_BATTERY", "No context available", null)
            } else {
                // A null receiver registers nothing and returns the last sticky battery intent.
                // That intent may be null, and parseBatteryStatus handles the null.
                val intent = context.registerReceiver(
                    null,
                    IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                )
                promise.resolve(parseBatteryStatus(intent))
            }
        }

        Function("startMonitoring") {
            val context = appContext.reactContext?.applicationContext ?: return@Function null
            // A second start call is a no-op, so the same broadcast is never received twice.
            if (batteryReceiver != null) return@Function null

            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    val status = parseBatteryStatus(intent)
                    // These casts depend on the two keys and value types built in
                    // parseBatteryStatus.
                    BatteryStore.deliverToWebView(
                        status["isPlugged"] as Boolean,
                        status["level"] as Int
                    )
                    sendEvent("onBatteryStatusChange", status)
                }
            }
            batteryReceiver = receiver

            val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            // From API 34 the receiver is registered with the not-exported flag; older versions
            // use the two-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
            null
        }

        Function("stopMonitoring") {
            val context = appContext.reactContext?.applicationContext ?: return@Function null
            batteryReceiver?.let {
                // Unregister failures are swallowed, and the field is cleared anyway so monitoring
                // can be started again.
                try { context.unregisterReceiver(it) } catch (_: Exception) {}
                batteryReceiver = null
            }
            null
        }

        OnDestroy {
            // If the context is already gone, the unregister is skipped but the field is still
            // cleared.
            val context = appContext.reactContext?.applicationContext
            batteryReceiver?.let {
                try { context?.unregisterReceiver(it) } catch (_: Exception) {}
                batteryReceiver = null
            }
        }
    }

    private fun parseBatteryStatus(intent: Intent?): Map<String, Any> {
        val plugged = intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1

        // Any power source (AC, USB, wireless) counts as plugged in
        val isPlugged = plugged > 0

        // Falls back to 100 when the level or scale is unavailable
        val levelPercent = if (level >= 0 && scale > 0) (level * 100 / scale) else 100

        return mapOf(
            "isPlugged" to isPlugged,
            "level" to levelPercent
        )
    }
}
