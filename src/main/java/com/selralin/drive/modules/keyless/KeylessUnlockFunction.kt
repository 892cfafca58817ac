/*
 * Starts a keyless unlock for the JavaScript "unlock" call by handing the non-blank argument
 * string, as the anchor token, to a KeylessUnlockTask run by the manager.
 */
package com.selralin.drive.modules.keyless

import a3.k_2
import com.selralin.mobile.sdk.Error
import com.selralin.mobile.sdk.models.enums.SelralinDriveError
import com.selralin.mobile.sdk.module.Failure
import com.selralin.mobile.sdk.module.ModuleFunction
import keyless.KeylessManager
import keyless.KeylessUnlockTask

class KeylessUnlockFunction(override val module: KeylessManager) : ModuleFunction {

    override val name = "unlock"

    override fun handleJavascriptCall(args: String?, jsCallback: k_2) {
        // Null, empty or whitespace-only arguments get MODULE_FUNCTION_ARGUMENT_ERROR and no task;
        // exceptions from execute are not caught here.
        val anchorToken = args?.takeIf { it.isNotBlank() }

        when {
            anchorToken != null -> module.execute(
                    KeylessUnlockTask(
                            this,
                            jsCallback,
                            anchorToken
                    ),

                    )
            else -> jsCallback.x(
                    Failure(
                            Error(SelralinDriveError.MODULE_FUNCTION_ARGUMENT_ERROR)
                    )
            )
        }
    }
}
