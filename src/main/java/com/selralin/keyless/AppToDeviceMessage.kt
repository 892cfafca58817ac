/*
 * Frames an outgoing message as its one-byte type followed by the body bytes.
 */
package com.selralin.keyless

open class AppToDeviceMessage(private val messageType: Byte, private val body: ByteArray) :
    CommandProtocolMessage {
    override fun getBytes(): ByteArray {
        return byteArrayOf(messageType).plus(body)
    }
}
