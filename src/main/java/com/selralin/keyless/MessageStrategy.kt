package com.selralin.keyless

/**
 * What to do with the outcome of the message in flight.
 */
internal interface MessageStrategy {
    /**
     * Called when the message in flight completes.
     */
    fun onSuccess()
    /**
     * error says why the message in flight did not complete.
     */
    fun onFailure(error: Error)
}
