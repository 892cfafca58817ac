package com.selralin.sharedcode.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Debug
import com.selralin.mobile.sdk.logging.InternalAppLogging

class AntiDebugUtil {

    /**
     * Checks if a debugger is currently attached.
     *
     * @return true if a debugger is connected, false otherwise.
     */
    fun detectDebugger() = Debug.isDebuggerConnected()

    /**
     * Checks if the app is marked as debuggable in its manifest.
     *
     * @param context The application context.
     * @return true if the app is debuggable, false otherwise.
     */
    fun isDebuggable(context: Context): Boolean {
        val appInfo = context.applicationContext.applicationInfo
        // FLAG_DEBUGGABLE is one bit in the flags mask, so masking and comparing to zero ignores
        // every other flag; the result reflects the installed manifest, not whether a debugger is
        // present.
        return (appInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    /**
     * Logs an error message if a debugger is attached or the app is debuggable.
     *
     * @param tag The tag used for logging.
     * @param context The application context used to determine if the app is debuggable.
     */
    fun logOnDebugging(tag: String, context: Context) {
        // The debugger check runs first and short-circuits, so the context is only read when no
        // debugger is attached.
        if (detectDebugger() || isDebuggable(context)) {
            // If appLogger is null, nothing is logged.
            InternalAppLogging.appLogger?.error(tag, "Security Alert: Debugging detected, possible reverse engineering attempt !!!")
        }
    }
}
