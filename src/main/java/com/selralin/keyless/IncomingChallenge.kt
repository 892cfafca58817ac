/*
 * Validates a 35-byte challenge: type byte 0x1, version bytes 1 and 0, then 32 random bytes kept
 * in randomBytes; any mismatch makes require throw IllegalArgumentException.
 */
package com.selralin.keyless

class IncomingChallenge(data: ByteArray) {
    companion object {
        private const val DATA_SIZE = 35
        private const val MESSAGE_TYPE: Byte = 0x1
        private val PROTOCOL_VERSION = byteArrayOf(0x1, 0x0)
    }

    val randomBytes: ByteArray

    init {
        require(data.size == DATA_SIZE)
        require(data[0] == MESSAGE_TYPE)
        require(data.sliceArray(1..2).contentEquals(PROTOCOL_VERSION))
        randomBytes = data.sliceArray(3..34)
    }
}
