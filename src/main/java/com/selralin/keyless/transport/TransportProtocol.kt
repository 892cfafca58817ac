/*
 * Byte transport opened with a BLE socket configuration that reports outcomes to its delegate.
 */
package com.selralin.keyless.transport

import com.selralin.keyless.BLeSocketConfiguration

interface TransportProtocol {
    var delegate: TransportProtocolDelegate?

    fun open(configuration: BLeSocketConfiguration)
    fun close()

    fun send(data: ByteArray)
}
