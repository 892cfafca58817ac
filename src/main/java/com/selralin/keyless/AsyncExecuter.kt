package com.selralin.keyless

/**
 * Runs work later, off the caller's stack.
 */
interface AsyncExecuter {
    /**
     * Schedules execute to run after the given delay, in seconds, not on the calling stack.
     */
    fun after(seconds: Int, execute: () -> Unit)
}
