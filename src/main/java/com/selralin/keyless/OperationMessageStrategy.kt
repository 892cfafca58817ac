/*
 * Forwards an operations request's outcome to the client's delegate, if one is set; only the
 * failure callback receives the requested operations.
 */
package com.selralin.keyless

/**
 * Handle operation response.
 */
internal data class OperationMessageStrategy(
    val client: KeylessClient,
    val operations: Set<Operation>
) : MessageStrategy {

    override fun onSuccess() {
        client.delegate?.onClientOperationsSucceed()
    }

    override fun onFailure(error: Error) {
        client.delegate?.onClientOperationsFailed(operations, error)
    }
}
