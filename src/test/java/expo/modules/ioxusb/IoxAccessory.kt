package expo.modules.ioxusb

import android.app.PendingIntent
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plain stand-in for the IOX USB accessory. Its end of the link is the master of a pseudo-terminal
 * in raw mode (held by a small python3 relay); [Manager] hands the app the terminal's other end
 * as the accessory's descriptor. It answers the sync with the handshake, acks the confirmation,
 * and sends Go Device Data frames built from the readings a test gives.
 */
class IoxAccessory : AutoCloseable {
    /**
     * Values as a test states them. [payload] scales and narrows them into the frame.
     */
    class Reading(
        val secondsSince2002: Int, val latitude: Double, val longitude: Double, val speedKmh: Int, val rpm: Int, val status: Int,
        val odometerKm: Double, val tripOdometerKm: Double, val engineHours: Double, val tripSeconds: Int,
        val vehicleId: Int, val driverId: Int, val serialNumber: String
    )

    val accessory = UsbAccessory("Selralin", "IOX USB", "IOX", "1.0", null, "0001")
    /** Frames the app wrote after the sync, such as handshake confirmations. */
    val received = CopyOnWriteArrayList<List<Byte>>()
    @Volatile var syncs = 0
        private set

    /**
     * The relay prints the terminal's path as its first line. [terminal] blocks until that line or
     * the end of output.
     */
    private val relay = ProcessBuilder("python3", "-c", RELAY).start()
    val terminal: String = readLine(relay.inputStream)
    /**
     * The daemon flag keeps a reader blocked on the relay from holding the JVM open.
     */
    private val reader = Thread { readFromApp(relay.inputStream) }.apply { isDaemon = true; start() }

    private fun readLine(input: InputStream): String {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0 || c == '\n'.code) return line.toString()
            line.append(c.toChar())
        }
    }

    private fun readFromApp(input: InputStream) {
        var pending = ByteArray(0)
        val buffer = ByteArray(512)
        while (true) {
            // A read failure after the relay is destroyed ends the loop like end of stream.
            val count = try { input.read(buffer) } catch (_: java.io.IOException) { -1 }
            if (count < 0) return
            pending += buffer.copyOf(count)
            while (pending.isNotEmpty()) {
                // 55 is a lone sync byte outside any frame. Only the first one is answered with
                // the handshake; later ones are just counted.
                if (pending[0] == 0x55.toByte()) {
                    pending = pending.copyOfRange(1, pending.size)
                    if (syncs++ == 0) send(HANDSHAKE_BYTES)
                    continue
                }
                // A frame is its length byte plus 6 bytes (02, type, length, two checksum bytes,
                // 03), so a 4-byte body makes 10. Bytes wait here until the whole frame is in.
                if (pending.size < 3 || pending.size < (pending[2].toInt() and 0xFF) + 6) break
                val frame = pending.copyOf((pending[2].toInt() and 0xFF) + 6)
                pending = pending.copyOfRange(frame.size, pending.size)
                received += frame.toList()
                // Only an exact copy of the confirmation gets an ack.
                if (frame[1] == HANDSHAKE_CONFIRMATION_TYPE && frame.contentEquals(HANDSHAKE_CONFIRMATION)) send(ACK_BYTES)
            }
        }
    }

    /** Writes bytes to the app as one USB transfer. */
    @Synchronized
    fun send(bytes: ByteArray) {
        relay.outputStream.write(bytes)
        relay.outputStream.flush()
        // The pause gives the app time to read each send before the next bytes come, so two sends
        // are less likely to be read as one.
        Thread.sleep(60)
    }

    fun sendReading(reading: Reading) = send(buildFrame(DEVICE_MESSAGE_TYPE, payload(reading)))

    /** The 52-byte payload: the fields in DeviceEvent's order, little-endian, then the serial number. */
    fun payload(r: Reading): ByteArray = ByteBuffer.allocate(52).order(ByteOrder.LITTLE_ENDIAN)
        .putInt(r.secondsSince2002).putInt(Math.round(r.latitude * 1e7).toInt()).putInt(Math.round(r.longitude * 1e7).toInt())
        .put(r.speedKmh.toByte()).putShort((r.rpm * 4).toShort()).put(r.status.toByte())
        .putInt(Math.round(r.odometerKm * 10).toInt()).putInt(Math.round(r.tripOdometerKm * 10).toInt())
        .putInt(Math.round(r.engineHours * 10).toInt()).putInt(r.tripSeconds).putInt(r.vehicleId).putInt(r.driverId)
        .put(r.serialNumber.padEnd(12, '\u0000').toByteArray(Charsets.US_ASCII)).array()

    /** Unplugs the accessory: its end of the link goes away. */
    override fun close() {
        // Ending the relay ends its output stream, which lets the reader thread return.
        relay.destroy()
        relay.waitFor()
        reader.join(2_000)
    }

    /** UsbManager as the system runs it for an attached accessory: opens the terminal and takes requests. */
    @Implements(UsbManager::class)
    class Manager : ShadowUsbManager() {
        @Implementation
        override fun openAccessory(accessory: UsbAccessory): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(requireNotNull(current).terminal), ParcelFileDescriptor.MODE_READ_WRITE)

        @Implementation
        protected fun requestPermission(accessory: UsbAccessory, pendingIntent: PendingIntent) {
            // No dialog is shown. The test answers by sending the recorded intent itself.
            permissionRequests += pendingIntent
        }
    }

    companion object {
        @Volatile var current: IoxAccessory? = null
        val permissionRequests = CopyOnWriteArrayList<PendingIntent>()

        /**
         * Raw mode keeps the terminal from echoing or translating bytes, so frames pass unchanged
         * both ways. The relay stops once its input ends.
         */
        private val RELAY = """
import os, pty, select, sys, tty
master, slave = os.openpty()
tty.setraw(slave)
os.write(1, (os.ttyname(slave) + "\n").encode())
while True:
    ready = select.select([master, 0], [], [])[0]
    if master in ready:
        os.write(1, os.read(master, 4096))
    if 0 in ready:
        data = os.read(0, 4096)
        if not data:
            break
        os.write(master, data)
""".trimIndent()
    }
}
