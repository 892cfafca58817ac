/*
 * Contract for a data channel opened from a BLe configuration that reports its events to the
 * delegate.
 */
package com.selralin.keyless.socket

import com.selralin.keyless.BLeSocketConfiguration

internal interface Socket {

    var delegate: SocketDelegate?

    fun open(configuration: BLeSocketConfiguration)

    fun sendData(data: ByteArray)

    fun close()

    fun getMtu(): Int?
}
