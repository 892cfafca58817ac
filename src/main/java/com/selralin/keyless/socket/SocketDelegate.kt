/*
 * Receives a Socket's lifecycle and transfer events; each callback passes the socket so one
 * delegate can serve several, and failures carry an Error.
 */
package com.selralin.keyless.socket

import com.selralin.keyless.Error

internal interface SocketDelegate {
    fun onSocketOpen(socket: Socket)

    fun onSocketFailToSend(socket: Socket, error: Error)

    fun onSocketSend(socket: Socket)

    fun onSocketReceive(socket: Socket, dataReceived: ByteArray)

    fun onSocketFailToReceive(socket: Socket, error: Error)

    fun onSocketClose(socket: Socket)

    fun onSocketClosedUnexpectedly(socket: Socket, error: Error)
}
