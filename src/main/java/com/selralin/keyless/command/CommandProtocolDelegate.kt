/*
 * Receives a protocol's open, normal close, unexpected close, incoming data and error events.
 */
package com.selralin.keyless.command

import com.selralin.keyless.Error

interface CommandProtocolDelegate {
    fun onProtocolOpen(protocol: CommandProtocol)

    fun onProtocolClose(protocol: CommandProtocol)

    fun onProtocolClosedUnexpectedly(protocol: CommandProtocol, error: Error)

    /**
     * Shares its name with the error callback; the second argument's type selects which one runs.
     */
    fun onProtocol(protocol: CommandProtocol, dataReceived: ByteArray)

    fun onProtocol(protocol: CommandProtocol, error: Error)
}
