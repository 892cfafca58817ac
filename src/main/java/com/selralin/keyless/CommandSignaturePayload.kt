/*
 * Holds a signed command's version, length, hash, signature and CRC bytes and serializes them by
 * plain concatenation.
 */
package com.selralin.keyless

data class CommandSignaturePayload(
    val version: ByteArray,
    val lengthOfCommandMessage: ByteArray,
    val reservationModulusHash: ByteArray,
    val commandMessageSignature: ByteArray,
    val crc: ByteArray
) : CommandProtocolMessage {
    /**
     * Output order differs from constructor order: the length comes after the signature.
     */
    override fun getBytes() =
        version + reservationModulusHash + commandMessageSignature + lengthOfCommandMessage + crc

    companion object{
        val PROTOCOL_VERSION = byteArrayOf(0x01, 0x00)
    }
}
