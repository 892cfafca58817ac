/*
 * Starts a keyless connect for the JavaScript "connect" call by passing the whole argument string
 * as the credential token to a KeylessConnectTask run by the manager.
 */
package com.selralin.drive.modules.keyless

import a3.k_2
import com.selralin.mobile.sdk.Error
import com.selralin.mobile.sdk.models.enums.SelralinDriveError
import com.selralin.mobile.sdk.module.Failure
import com.selralin.mobile.sdk.module.ModuleFunction
import keyless.KeylessConnectTask
import keyless.KeylessManager

class KeylessConnectFunction(override val module: KeylessManager) :
        ModuleFunction {

    override val name = "connect"

    override fun handleJavascriptCall(args: String?, jsCallback: k_2) {
        // Null, empty or whitespace-only arguments become null and are answered with
        // MODULE_FUNCTION_ARGUMENT_ERROR without running a task.
        val credentialToken = args?.takeIf { it.isNotBlank() }

        when {
            credentialToken != null -> module.execute(
                    KeylessConnectTask(
                            this,
                            jsCallback,
                            credentialToken
                    )
            )
            else -> jsCallback.x(
                    Failure(
                            Error(SelralinDriveError.MODULE_FUNCTION_ARGUMENT_ERROR)
                    )
            )
        }
    }
}
