/*
 * Answers the JavaScript checkPermission call with the module's overlay permission state.
 */
package com.selralin.drive.modules.systemOverlay

import B1.SystemOverlayModule
import a3.JsCallback
import com.selralin.mobile.sdk.module.ModuleFunction
import com.selralin.mobile.sdk.module.Success

class CheckPermission(override val module: SystemOverlayModule) : ModuleFunction {
    override val name: String
        get() = functionName
    private val functionName = "checkPermission"

    override fun handleJavascriptCall(params: String?, jsCallback: JsCallback) {
        // Boolean.toString gives the bare text true or false.
        jsCallback.respond(Success(module.hasPermission().toString()))
    }
}
