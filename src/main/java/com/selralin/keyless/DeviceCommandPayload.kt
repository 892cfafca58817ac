/*
 * Builds the byte frame for a device command: a reservation signature header, the reservation
 * token, a command signature header, then the command message. Each header carries a two-byte
 * little-endian length, the first four bytes of a modulus hash, the signature, and a CRC32 over
 * the signature followed by its body. Call buildDeviceCommandPayload, then read bytes for the wire
 * form.
 */
package com.selralin.keyless

import java.util.zip.CRC32

data class DeviceCommandPayload(
    val reservationSignaturePayload: ReservationSignaturePayload,
    val reservationToken: ByteArray,
    val commandSignaturePayload: CommandSignaturePayload,
    val commandMessage: ByteArray
) {
    /**
     * Recomputed by concatenation on every access, so the order here fixes the frame layout.
     */
    val bytes: ByteArray get() = reservationSignaturePayload.bytes + reservationToken + commandSignaturePayload.bytes + commandMessage

    companion object {
        const val MESSAGE_TYPE: Byte = 0x80.toByte()

        fun buildDeviceCommandPayload(
            keylessTokenInfo: KeylessTokenInfo,
            commandMessage: ByteArray,
            signedCommandMessageHash: ByteArray
        ): DeviceCommandPayload {
            val crc32 = CRC32()

            // The checksum covers the signature and then the token, so swapping them changes the
            // CRC.
            crc32.update(keylessTokenInfo.reservationTokenSignature + keylessTokenInfo.reservationToken)
            // The length is little-endian: a 300-byte token gives 0x2C, 0x01, and sizes above
            // 65535 lose their upper bits. copyOf(4) zero-pads a shorter hash. The Long CRC
            // becomes eight big-endian bytes, and takeLast(4) keeps its low 32 bits.
            val reservationSignaturePayload = ReservationSignaturePayload(
                version = ReservationSignaturePayload.PROTOCOL_VERSION,
                lengthOfReservationToken = byteArrayOf(
                    (keylessTokenInfo.reservationToken.size and 0xFF).toByte(),
                    ((keylessTokenInfo.reservationToken.size shr 8) and 0xFF).toByte()
                ),
                tenantModulusHash = keylessTokenInfo.tenantModulusHash.copyOf(4),
                reservationTokenSignature = keylessTokenInfo.reservationTokenSignature,
                crc = crc32.value.toByteArray().takeLast(4).toByteArray()
            )

            // Without the reset, the second checksum would keep accumulating over the first one's
            // input.
            crc32.reset()

            crc32.update(signedCommandMessageHash + commandMessage)
            val commandSignaturePayload = CommandSignaturePayload(
                version = CommandSignaturePayload.PROTOCOL_VERSION,
                lengthOfCommandMessage = byteArrayOf(
                    (commandMessage.size and 0xFF).toByte(),
                    ((commandMessage.size shr 8) and 0xFF).toByte()
                ),
                reservationModulusHash = keylessTokenInfo.reservationModulusHash.copyOf(4),
                commandMessageSignature = signedCommandMessageHash,
                crc = crc32.value.toByteArray().takeLast(4).toByteArray()
            )

            return DeviceCommandPayload(
                reservationSignaturePayload,
                keylessTokenInfo.reservationToken,
                commandSignaturePayload,
                commandMessage
            )
        }
    }
}
