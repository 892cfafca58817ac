/*
 * Starts a keyless locate for the JavaScript "locate" call, passing the non-blank argument string
 * as the anchor token to a KeylessLocateTask run by the manager.
 */
package com.selralin.drive.modules.keyless

import a3.k_2
import com.selralin.mobile.sdk.Error
import com.selralin.mobile.sdk.models.enums.SelralinDriveError
import com.selralin.mobile.sdk.module.Failure
import com.selralin.mobile.sdk.module.ModuleFunction
import keyless.KeylessLocateTask
import keyless.KeylessManager

class KeylessLocateFunction(override val module: KeylessManager) : ModuleFunction {

    override val name = "locate"

    override fun handleJavascriptCall(args: String?, jsCallback: k_2) {
        try {
            // Blank or missing arguments get MODULE_FUNCTION_ARGUMENT_ERROR and no task runs.
            val anchorToken = args?.takeIf { it.isNotBlank() }
            when {
                anchorToken != null ->
                    module.execute(KeylessLocateTask(this, jsCallback, anchorToken))
                else -> jsCallback.x(
                        Failure(
                                Error(SelralinDriveError.MODULE_FUNCTION_ARGUMENT_ERROR)
                        )
                )
            }
        } catch (e: Exception) {
            // Any exception here, including one thrown by execute, is reported as
            // OPERATION_CALL_EXCEPTION without its message.
            jsCallback.x(
                    Failure(
                            Error(SelralinDriveError.OPERATION_CALL_EXCEPTION)
                    )
            )
        }
    }
}
