package com.selralin.keyless

/**
 * Signature payload with bytes to represent version, length of reservationt token, hashed tenet modulus,
 * reservation token signature and crc
 */
data class ReservationSignaturePayload(
    val version: ByteArray,
    val lengthOfReservationToken: ByteArray,
    val tenantModulusHash: ByteArray,
    val reservationTokenSignature: ByteArray,
    val crc: ByteArray
) : CommandProtocolMessage {

    companion object {
        val PROTOCOL_VERSION: ByteArray = byteArrayOf(0x01, 0x00)
    }

    override fun getBytes(): ByteArray {
        // Byte order differs from the constructor order: version, tenant hash, signature, token
        // length, then crc.
        return version + tenantModulusHash + reservationTokenSignature + lengthOfReservationToken + crc
    }

}
