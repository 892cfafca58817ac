/*
 * Handles the JavaScript requestPermission call. When the app cannot yet draw overlays, it stores
 * the callback in the module's pendingCallback and opens the system overlay settings screen
 * through the module's launcher instead of answering. When overlay permission is already granted,
 * it answers true at once.
 */
package com.selralin.drive.modules.systemOverlay

import B1.SystemOverlayModule
import a3.JsCallback
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import com.selralin.mobile.sdk.Error
import com.selralin.mobile.sdk.models.enums.SelralinDriveError
import com.selralin.mobile.sdk.module.Failure
import com.selralin.mobile.sdk.module.ModuleFunction
import com.selralin.mobile.sdk.module.Success

class RequestPermission(override val module: SystemOverlayModule) : ModuleFunction {
    override val name: String
        get() = functionName

    private val functionName = "requestPermission"

    override fun handleJavascriptCall(params: String?, jsCallback: JsCallback) {
        try {
            val context = module.context
            if (!Settings.canDrawOverlays(context)) {
                module.pendingCallback = jsCallback
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.packageName),
                )
                module.permissionLauncher.launch(intent)
            } else {
                jsCallback.respond(Success("\"true\""))
            }
        } catch (ex: Exception) {
            Log.e("SystemOverlayModule", "Error in requesting overlay permission", ex)
            // Clearing pendingCallback on failure keeps a callback that was already answered here
            // from staying stored on the module.
            module.pendingCallback = null
            jsCallback.respond(
                Failure(
                    Error(
                        SelralinDriveError.OVERLAY_ERROR,
                        "Error requesting permission" + if (ex.message != null) ": " + ex.message else "",
                    ),
                ),
            )
        }
    }
}
