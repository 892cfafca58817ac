package expo.modules.ioxusb

const val STX: Byte = 0x02

const val ETX: Byte = 0x03

const val DEVICE_MESSAGE_TYPE: Byte = 0x21

/**
 * As a signed byte, -0x7F has the bit pattern 0x81.
 */
const val HANDSHAKE_CONFIRMATION_TYPE: Byte = -0x7F

val HANDSHAKE_BYTES = byteArrayOf(STX, 0x01, 0x00, 0x03, 0x08, ETX)

val ACK_BYTES = byteArrayOf(STX, 0x02, 0x00, 0x04, 0x0A, ETX)

val SYNC_MESSAGE = byteArrayOf(0x55)

val HANDSHAKE_CONFIRMATION = buildFrame(HANDSHAKE_CONFIRMATION_TYPE, byteArrayOf(0x2D, 0x10, 0x01, 0x00))

// Two running sums modulo 256: the sum of the bytes and the sum of those partial sums.
fun checksum(bytes: ByteArray): ByteArray {
	var sum1: UByte = 0u
	var sum2: UByte = 0u
	for (value in bytes) {
		sum1 = (sum1 + value.toUByte()).toUByte()
		sum2 = (sum2 + sum1).toUByte()
	}
	return byteArrayOf(sum1.toByte(), sum2.toByte())
}

// Frame layout: STX, type, payload length, payload, two checksum bytes, ETX.
fun buildFrame(type: Byte, payload: ByteArray = byteArrayOf()): ByteArray {
	// The length field is one byte, so payloads over 255 bytes wrap; a 256-byte payload is
	// recorded as 0.
	val body = byteArrayOf(STX, type, payload.size.toUByte().toByte()) + payload
	return body + checksum(body) + ETX
}

// Returns the payload of a valid device data frame, or null if the frame is malformed.
fun parseGoDeviceData(frame: ByteArray): ByteArray? {
	if (frame.size < 6 || frame[0] != STX || frame[1] != DEVICE_MESSAGE_TYPE || frame.last() != ETX) return null
	val length = frame[2].toUByte().toInt()
	// Six fixed bytes surround the payload: STX, type, length, two checksum bytes and ETX.
	if (6 + length != frame.size) return null
	// The checksum covers STX through the last payload byte, not itself or ETX.
	if (!checksum(frame.sliceArray(0 until frame.size - 3)).contentEquals(frame.sliceArray((frame.size - 3) until (frame.size - 1)))) {
		return null
	}
	return frame.sliceArray(3 until (frame.size - 3))
}
