package expo.modules.ioxusb

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Decodes the payload of a Go Device Data frame: 40 little-endian bytes holding the fields in
 * [DeviceEvent]'s order, then the 12-character serial number.
 *
 * | field        | bytes | unit                              |
 * |--------------|-------|-----------------------------------|
 * | dateTime     | 4     | seconds since 2002-01-01 UTC      |
 * | latitude     | 4     | signed, 1e-7 degrees              |
 * | longitude    | 4     | signed, 1e-7 degrees              |
 * | roadSpeed    | 1     | km/h                              |
 * | rpm          | 2     | 0.25 rpm                          |
 * | status       | 1     | flag bits                         |
 * | odometer     | 4     | 0.1 km                            |
 * | tripOdometer | 4     | 0.1 km                            |
 * | engineHours  | 4     | 0.1 h                             |
 * | tripDuration | 4     | seconds                           |
 * | vehicleId    | 4     | device id                         |
 * | driverId     | 4     | driver id                         |
 */
internal class DeviceEventTransformer {

    fun transform(payload: ByteArray): DeviceEvent {
        // Exactly 52 bytes: 40 bytes of fields plus the 12-byte serial. Any other size throws
        // IllegalArgumentException.
        require(payload.size == PAYLOAD_SIZE) { "Go Device Data payload must be $PAYLOAD_SIZE bytes, got ${payload.size}" }
        val buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
        // Each read advances the buffer, and arguments are evaluated in the order written.
        // Reordering them changes which bytes each field gets.
        return DeviceEvent(
            dateTime = formatDate(buffer.int.toUInt().toLong()),
            latitude = (buffer.int * DEGREE_UNIT).toFloat(),
            longitude = (buffer.int * DEGREE_UNIT).toFloat(),
            roadSpeed = buffer.get().toUByte().toFloat(),
            rpm = buffer.short.toUShort().toFloat() * 0.25f,
            status = "%02X".format(buffer.get()),
            odometer = buffer.int.toUInt().toFloat() / 10,
            tripOdometer = buffer.int.toUInt().toFloat() / 10,
            engineHours = buffer.int.toUInt().toFloat() / 10,
            tripDuration = buffer.int.toUInt().toLong(),
            vehicleId = buffer.int.toUInt().toString(),
            driverId = buffer.int.toUInt().toString(),
            serialNumber = String(payload, SERIAL_OFFSET, SERIAL_LENGTH, Charsets.US_ASCII).trimEnd('\u0000', ' ')
        )
    }

    private fun formatDate(secondsSinceEpoch2002: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date((EPOCH_2002_SECONDS + secondsSinceEpoch2002) * 1000))

    companion object {
        const val PAYLOAD_SIZE = 52
        const val SERIAL_OFFSET = 40
        const val SERIAL_LENGTH = 12
        const val DEGREE_UNIT = 1e-7
        // Seconds from 1970-01-01 to 2002-01-01 UTC.
        const val EPOCH_2002_SECONDS = 1_009_843_200L
    }
}
