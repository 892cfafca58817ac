/*
 * Handles the JavaScript "keepAwake" call, which accepts only the strings "true" and "false". For
 * "true" it posts KeepAwakeTask with 0 to the UI thread, and for "false" with 1. Both then answer
 * Success, echoing the string.
 */
package com.selralin.mobile.sdk.module.screen

import androidx.fragment.app.FragmentActivity
import com.selralin.mobile.sdk.Error
import com.selralin.mobile.sdk.models.enums.SelralinDriveError
import com.selralin.mobile.sdk.module.Failure
import com.selralin.mobile.sdk.module.ModuleFunction
import com.selralin.mobile.sdk.module.Success
import keepawake.KeepAwakeTask
import screen.ScreenModule

class KeepAwakeFunction(val activity: FragmentActivity, override val module: ScreenModule) : ModuleFunction {

    override val name = "keepAwake"

    override fun handleJavascriptCall(rawValue: String?, jsCallback: (Any?) -> Unit) {
        // Matching is exact and case-sensitive, so "True", an empty string and null all go to the
        // Failure branch.
        when (rawValue) {
            "true" -> {
                activity.runOnUiThread(KeepAwakeTask(this, 0))
                // The callback may fire before the task runs, because runOnUiThread only queues it
                // when called off the UI thread.
                jsCallback(Success(rawValue))
            }
            "false" -> {
                activity.runOnUiThread(KeepAwakeTask(this, 1))
                jsCallback(Success(rawValue))
            }
            else -> {
                jsCallback(Failure(Error(SelralinDriveError.MODULE_FUNCTION_ARGUMENT_ERROR)))
            }
        }
    }
}
