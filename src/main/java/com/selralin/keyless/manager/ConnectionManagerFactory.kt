/*
 * Builds a ConnectionManager with its default KeylessClient, and offers a static entry point for
 * Java callers.
 */
package com.selralin.keyless.manager

import android.content.Context
import com.selralin.keyless.logging.InternalLogger

object ConnectionManagerFactory {

    @JvmStatic
    fun createConnectionManager(
            appContext: Context,
            log: InternalLogger,
            keylessToken: String
    ): ConnectionManager {
        return ConnectionManager(
                appContext = appContext, log = log, keylessToken = keylessToken)
    }
}
