/*
 * Queues a KeylessDisconnectTask on the manager's connection for the JavaScript "disconnect" call;
 * the argument string is not read.
 */
package com.selralin.drive.modules.keyless

import a3.k_2
import callbacks.KeylessDisconnectTask
import com.selralin.mobile.sdk.module.ModuleFunction
import errors.KeylessErrorInfo
import j0.e_2
import keyless.KeylessManager

class KeylessDisconnectFunction(override val module: KeylessManager) :
        ModuleFunction {

    override val name = "disconnect"

    override fun handleJavascriptCall(args: String?, jsCallback: k_2) {
        try {
            module.connection().enqueue(KeylessDisconnectTask(jsCallback, this))
        } catch (ex: Exception) {
            // Failures from connection() or enqueue are wrapped, mapped by errorMapper() and
            // handed with the callback to e_2.h.
            KeylessErrorInfo(ex.message, ex)
                    .let(module.errorMapper()::map)
                    .let { e_2.h(it, jsCallback) }
        }
    }
}
