/*
 * Callbacks through which a TransportProtocol reports opening and closing, each send and receive
 * with a failure twin carrying an Error, and an unexpected close, and every callback passes the
 * protocol itself.
 */
package com.selralin.keyless.transport

import com.selralin.keyless.Error

interface TransportProtocolDelegate {
    fun onProtocolClose(protocol: TransportProtocol)
    fun onProtocolOpen(protocol: TransportProtocol)

    fun onProtocolSend(protocol: TransportProtocol)
    fun onProtocolFailToSend(protocol: TransportProtocol, error: Error)

    fun onProtocolReceive(protocol: TransportProtocol, dataReceived: ByteArray)
    fun onProtocolFailToReceive(protocol: TransportProtocol, error: Error)

    fun onProtocolClosedUnexpectedly(protocol: TransportProtocol, error: Error)
}
