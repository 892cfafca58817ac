/*
 * Starts a keyless lock for the JavaScript "lock" call by handing the non-blank argument string,
 * as the anchor token, to a KeylessLockTask run by the manager.
 */
package com.selralin.drive.modules.keyless

import a3.k_2
import com.selralin.mobile.sdk.Error
import com.selralin.mobile.sdk.models.enums.SelralinDriveError
import com.selralin.mobile.sdk.module.Failure
import com.selralin.mobile.sdk.module.ModuleFunction
import keyless.KeylessLockTask
import keyless.KeylessManager

class KeylessLockFunction(override val module: KeylessManager) : ModuleFunction {

    override val name = "lock"

    override fun handleJavascriptCall(args: String?, jsCallback: k_2) {
        // Null or blank arguments are answered with MODULE_FUNCTION_ARGUMENT_ERROR; an exception
        // from execute is not caught here and reaches the caller.
        val anchorToken = args?.takeIf { it.isNotBlank() }

        when {
            anchorToken != null -> module.execute(
                    KeylessLockTask(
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
