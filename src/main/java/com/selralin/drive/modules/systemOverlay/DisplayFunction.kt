/*
 * Handles the JavaScript display call by checking overlay permission, parsing the parameters into
 * an OverlayArgument, requiring non-blank html, settling the duration and then passing the
 * argument and callback to the module to build the overlay view. Each failed check answers with an
 * OVERLAY_ERROR Failure and returns, so the module is reached only after every check passes.
 */
package com.selralin.drive.modules.systemOverlay

import B1.ArgumentTypeToken
import B1.SystemOverlayModule
import a3.JsCallback
import com.selralin.mobile.sdk.Error
import com.selralin.mobile.sdk.logging.InternalAppLogging
import com.selralin.mobile.sdk.models.enums.SelralinDriveError
import com.selralin.mobile.sdk.module.BaseFunction
import com.selralin.mobile.sdk.module.Failure
import com.selralin.mobile.sdk.module.ModuleFunction
import java.lang.reflect.Type

class DisplayFunction(override val module: SystemOverlayModule) :
    BaseFunction<OverlayArgument>(), ModuleFunction {
    override val name: String
        get() = functionName

    private val functionName = "display"

    override fun handleJavascriptCall(params: String?, jsCallback: JsCallback) {
        InternalAppLogging.appLogger?.error("SystemOverlayModule", "SystemOverlay display function has been called.")

        // Permission is checked before parsing, so a call without permission fails even when its
        // parameters are malformed.
        if (!module.hasPermission()) {
            jsCallback.respond(
                Failure(
                    Error(
                        SelralinDriveError.OVERLAY_ERROR,
                        "Permission is not granted",
                    ),
                ),
            )
            InternalAppLogging.appLogger?.error("SystemOverlayModule", "SystemOverlay display function: permission not granted")
            return
        }

        // A null result from transformOrInvalidate ends the call here without any further response
        // from this method.
        val args = transformOrInvalidate(params, jsCallback) ?: return

        if (args.html.isNullOrBlank()) {
            jsCallback.respond(
                Failure(
                    Error(
                        SelralinDriveError.OVERLAY_ERROR,
                        "Html is required",
                    ),
                ),
            )
            return
        }

        // Defaults to 20 s; anything outside 0..40000 ms is capped at 40 s
        args.durationInMilliseconds = when {
            args.durationInMilliseconds == null -> 20000
            // For example, -5 or 50000 becomes 40000, while 15000 is kept.
            args.durationInMilliseconds!! in 0..40000 -> args.durationInMilliseconds
            else -> 40000
        }

        // The module receives the callback, and this method sends no answer of its own on success.
        module.initOverlayView(args, jsCallback)
    }

    override fun getType(): Type {
        return ArgumentTypeToken().type
    }
}
