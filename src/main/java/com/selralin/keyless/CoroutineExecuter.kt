package com.selralin.keyless

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * An implementation of [AsyncExecuter] based on Kotlin coroutines.
 *
 * @property coroutineScope Coroutine scope to launch executions on.
 */
class CoroutineExecuter(
    private val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
) : AsyncExecuter {

    /**
     * Seconds are widened to Long before multiplying, so large values do not overflow Int.
     */
    override fun after(seconds: Int, execute: () -> Unit) {
        // Under SupervisorJob a failing execute does not cancel other scheduled runs; it runs on
        // the IO dispatcher.
        coroutineScope.launch {
            delay(seconds * 1000L)
            execute()
        }
    }
}
