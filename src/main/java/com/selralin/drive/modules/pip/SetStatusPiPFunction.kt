/*
 * Stores a picture-in-picture enabled flag in the PiP module's shared preferences when JavaScript
 * calls setStatusPiP. Arguments pass through the inherited transformOrInvalidate using getType's
 * PiPArgument; any exception is logged and reported as PIP_MODULE_ERROR.
 */
package com.selralin.drive.modules.pip

import com.selralin.mobile.sdk.Error
import com.selralin.mobile.sdk.logging.InternalAppLogging
import com.selralin.mobile.sdk.models.enums.SelralinDriveError
import com.selralin.mobile.sdk.module.BaseFunction
import com.selralin.mobile.sdk.module.Failure
import com.selralin.mobile.sdk.module.ModuleFunction
import com.selralin.mobile.sdk.module.Result
import com.selralin.mobile.sdk.module.Success
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import pip.PiPModule

class SetStatusPiPFunction(
    module: PiPModule
) : BaseFunction<PiPArgument>(), ModuleFunction {
    override val module: PiPModule = module
    override val name: String = "setStatusPiP"

    override fun handleJavascriptCall(
        args: String?,
        jsCallback: (Result<Success<String>, Failure>) -> Unit
    ) {
        try {
            // A null result ends the call here without this method calling jsCallback.
            val arguments = transformOrInvalidate(args, jsCallback) ?: return

            // A missing isEnabled is reported as an argument error instead of defaulting to either
            // value.
            val pipStatus = arguments.isEnabled ?: run {
                InternalAppLogging.getAppLogger()?.error("setStatusPiPFunction", "Set Status PiP error: isEnabled is required")
                jsCallback(Failure(Error(SelralinDriveError.MODULE_FUNCTION_ARGUMENT_ERROR, "isEnabled is required")))
                return
            }

            // If sharedPreferences is null the safe calls skip the write, yet Success is still
            // reported; apply() writes to disk asynchronously.
            val editor = module.sharedPreferences?.edit()
            editor?.putBoolean("selralin_drive_enable_pip_status", pipStatus)
            editor?.apply()

            jsCallback(Success("undefined"))
        } catch (e: Exception) {
            InternalAppLogging.getAppLogger()?.error("setStatusPiPFunction", "Set Status PiP error: ${e.message}")
            jsCallback(Failure(Error(SelralinDriveError.PIP_MODULE_ERROR, "Error in setting PiP status into sharedPreferences")))
        }
    }

    /**
     * Supplies PiPArgument as a reflected Type, the anonymous TypeToken subclass keeping it at
     * runtime.
     */
    override fun getType(): Type {
        return object : TypeToken<PiPArgument>() {}.type
    }
}
