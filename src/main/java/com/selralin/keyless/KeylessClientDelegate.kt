/*
 * Callbacks for the owner of a KeylessClient, reporting connection changes and whether a set of
 * operations succeeded or failed.
 */
package com.selralin.keyless

interface KeylessClientDelegate {
    fun onClientConnect(client: KeylessClient)
    fun onClientDisconnect(client: KeylessClient)
    fun onClientDisconnectedUnexpectedly(client: KeylessClient, error: Error)
    fun onClientOperationsFailed(operations: Set<Operation>, error: Error)
    fun onClientOperationsSucceed()
}
