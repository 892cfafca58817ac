package expo.modules.opencab

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * BroadcastReceiver for OpenCAB identity change broadcasts.
 *
 * Driver login/logout/identity change events arrive as broadcast intents.
 * This receiver captures these broadcasts and forwards them to the
 * OpenCabModule via emitIdentityEvent.
 *
 * Supported broadcast actions:
 *   - `org.opencabstandard.ACTION_DRIVER_LOGIN` - Driver logged in
 *   - `com.opencabstandard.ACTION_DRIVER_LOGOUT` - Driver logged out
 *   - `org.opencabstandard.ACTION_IDENTITY_INFORMATION_CHANGED` - Identity info changed
 *   - Default - Any other action
 */
class IdentityChangedReceiver : BroadcastReceiver() {
    companion object {
        private const val LOG_TAG = "IdentityChangedReceiver"

        // Action codes passed to OpenCabModule.emitIdentityEvent
        private const val DEFAULT_ACTION = 0
        /**
         * These codes are the values JavaScript receives; anything unrecognised, including a null
         * intent, maps to 0.
         */
        private const val ACTION_DRIVER_LOGIN = 3
        private const val ACTION_DRIVER_LOGOUT = 4
        private const val ACTION_IDENTITY_INFORMATION_CHANGED = 5
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d(LOG_TAG, "onReceive: action=${intent?.action}")

        val action = when (intent?.action) {
            "org.opencabstandard.ACTION_DRIVER_LOGIN" -> ACTION_DRIVER_LOGIN
            "com.opencabstandard.ACTION_DRIVER_LOGOUT" -> ACTION_DRIVER_LOGOUT
            "org.opencabstandard.ACTION_IDENTITY_INFORMATION_CHANGED" -> ACTION_IDENTITY_INFORMATION_CHANGED
            else -> DEFAULT_ACTION
        }

        // Forward to JavaScript via the module holder
        OpenCabModuleHolder.module?.emitIdentityEvent(action)

        Log.d(LOG_TAG, "emitIdentityEvent: action=$action, moduleAvailable=${OpenCabModuleHolder.module != null}")
    }
}
