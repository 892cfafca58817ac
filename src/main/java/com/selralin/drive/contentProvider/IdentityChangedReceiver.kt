/*
 * Turns OpenCab login, logout and identity-change broadcasts into a module event for the app
 * listener. Each broadcast is logged, and its action is mapped to an OpenCabEnum. The enum's
 * ordinal is then sent in a detail string with ModuleEventCallback.NONE.
 */
package com.selralin.drive.contentProvider

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.selralin.drive.models.OpenCabEnum
import com.selralin.mobile.sdk.logging.InternalAppLogging
import com.selralin.mobile.sdk.models.ModuleEvent

import bridge.BridgeListener
import bridge.ListenerFactory
import bridge.ModuleEventCallback

class IdentityChangedReceiver : BroadcastReceiver() {
    /**
     * Resolved on first use and kept for this receiver instance. When it or its handler is null,
     * the event is dropped.
     */
    private val listener: BridgeListener? by lazy(ListenerFactory.APP)
    private val TAG = "IdentityChangedReceiver"
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d(TAG, "onReceive()${intent?.action}")
        InternalAppLogging.getAppLogger()?.info(TAG, "Broadcast receivers from OpenCab for, ${intent?.action}")
        // A null context skips the dispatch entirely.
        context?.let {
            // Actions match only as exact strings. Any other action, or a null intent, maps to
            // DEFAULT.
            val opencabAction = when(intent?.action) {
                "com.opencabstandard.ACTION_DRIVER_LOGOUT" -> OpenCabEnum.ACTION_DRIVER_LOGOUT
                "org.opencabstandard.ACTION_DRIVER_LOGIN" -> OpenCabEnum.ACTION_DRIVER_LOGIN
                "org.opencabstandard.ACTION_IDENTITY_INFORMATION_CHANGED" -> OpenCabEnum.ACTION_IDENTITY_INFORMATION_CHANGED
                else -> OpenCabEnum.DEFAULT
            }

            // Sends the ordinal, which here equals each constant's id. For example,
            // ACTION_DRIVER_LOGIN sends action: 3.
            listener?.handler?.invoke(ModuleEvent("opencab.event", "{ detail: { action: ${opencabAction.ordinal} } }"), ModuleEventCallback.NONE)
        }
    }
}
