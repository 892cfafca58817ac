/*
 * Validates a two-byte acknowledgement whose first byte must be 0x81 and exposes the second byte
 * as ackValue; otherwise require throws.
 */
package com.selralin.keyless

class IncomingChallengeAck(data: ByteArray) {
    companion object {
        private const val DATA_SIZE = 2
        private const val MESSAGE_TYPE: Byte = 0x81.toByte()
    }

    val ackValue: Byte

    init {
        require(data.size == DATA_SIZE)
        require(data[0] == MESSAGE_TYPE)
        ackValue = data[1]
    }
}
