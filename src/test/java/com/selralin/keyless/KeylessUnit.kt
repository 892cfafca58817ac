package com.selralin.keyless

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.selralin.androidCheckmate.TestApp
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGattServer
import unnamed.CarshareMessaging
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.util.UUID
import java.util.zip.CRC32

/**
 * Plain stand-in for the vehicle's keyless unit: a BLE central that drives the app's GATT server
 * through Robolectric's shadows. It speaks the transport (IOX framing, sync and handshake, one
 * 0x22 ack per frame it gets, 0x24 replies) and the command layer (request, challenge, signed
 * payload checked for real, 0x81 ack, DeviceToAppMessage). Register [Server] as a shadow.
 */
class KeylessUnit(
    private val serviceId: String,
    private val publicKey: PublicKey,
    private val signatureLength: Int = 256
) {
    /** The OR of the command bits of each command the unit accepted, in order. */
    val commands = mutableListOf<Int>()
    /** Status data (id to value) to fail the next commands with; empty means success. */
    var failWith: List<Pair<Int, Int>> = emptyList()
    var rejectedPayloads = 0
        private set

    private val main = Handler(Looper.getMainLooper())
    private val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
    private lateinit var server: BluetoothGattServer
    private lateinit var callback: BluetoothGattServerCallback
    private var incoming = ByteArray(0)
    private var challenge: ByteArray? = null
    private var requestId = 0
    private var state = "idle"

    /** Connects to the advertising app, agrees an MTU and subscribes to its notifications. */
    fun connect(mtu: Int = 64) {
        val shadow = Shadow.extract<Server>(requireNotNull(current) { "the app opened no GATT server" })
        server = shadow.realServer
        callback = shadow.gattServerCallback
        shadow.unit = this
        state = "sync"
        shadow.notifyConnection(device)
        callback.onMtuChanged(device, mtu)
        val cccd = server.getService(UUID.fromString(serviceId))
            .getCharacteristic(UUID.fromString(BLeSocketConfiguration.NOTIFY_CHAR_UUID))
            .getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
        callback.onDescriptorWriteRequest(device, ++requestId, cccd, false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
    }

    /** The device goes out of range. */
    fun disconnect() = Shadow.extract<Server>(server).notifyDisconnection(device)

    private fun onNotified(bytes: ByteArray) {
        main.post {
            callback.onNotificationSent(device, BluetoothGatt.GATT_SUCCESS)
            receive(bytes)
        }
    }

    private fun receive(bytes: ByteArray) {
        if (state == "sync") {
            if (bytes.contentEquals(byteArrayOf(0x55))) {
                state = "handshake"
                write(byteArrayOf(0x02, 0x01, 0x00, 0x03, 0x08, 0x03))
            }
            return
        }
        incoming += bytes
        if (incoming.size < 4) return
        val length = if (incoming[1] == 0x88.toByte()) (incoming[2].toInt() and 0xFF) + ((incoming[3].toInt() and 0xFF) shl 8) + 7
        else (incoming[2].toInt() and 0xFF) + 6
        if (incoming.size < length) return
        val frame = incoming.copyOf(length)
        incoming = ByteArray(0)
        val body = frame.copyOfRange(if (frame[1] == 0x88.toByte()) 4 else 3, frame.size - 3)
        check(checksum(frame.copyOf(frame.size - 3)).contentEquals(frame.copyOfRange(frame.size - 3, frame.size - 1))) { "bad frame checksum" }
        when {
            frame[1] == 0x81.toByte() -> {
                state = "connected"
                write(byteArrayOf(0x02, 0x02, 0x00, 0x04, 0x0A, 0x03))
            }
            frame[1] == 0x88.toByte() -> {
                write(frame(0x22, byteArrayOf(0x01, 0x00, 0x00, 0x00), extended = false))
                onMessage(body)
            }
        }
    }

    private fun onMessage(message: ByteArray) {
        when (message[0]) {
            0x00.toByte() -> {
                val random = ByteArray(32).also { SecureRandom().nextBytes(it) }
                challenge = random
                reply(byteArrayOf(0x01, 0x01, 0x00) + random)
            }
            0x80.toByte() -> {
                val command = verifiedCommand(message.copyOfRange(1, message.size))
                if (command == null) {
                    rejectedPayloads++
                    reply(byteArrayOf(0x81.toByte(), 0x01))
                    return
                }
                reply(byteArrayOf(0x81.toByte(), 0x00))
                val bits = CarshareMessaging.DeviceCommandMessage.parseFrom(command).command
                commands += bits
                val result = CarshareMessaging.DeviceToAppMessage.Result.newBuilder().setSuccess(failWith.isEmpty())
                failWith.forEach { (id, value) -> result.addStatusData(CarshareMessaging.StatusData.newBuilder().setId(id).setValue(value)) }
                reply(CarshareMessaging.DeviceToAppMessage.newBuilder().setResult(result).build().toByteArray())
            }
        }
    }

    /** Checks both CRC32s and the command signature; returns the command message when all hold. */
    private fun verifiedCommand(payload: ByteArray): ByteArray? {
        val buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
        fun take(n: Int) = ByteArray(n).also { buffer.get(it) }
        take(2 + 4)
        val tokenSignature = take(signatureLength)
        val tokenLength = buffer.short.toInt() and 0xFFFF
        val tokenCrc = take(4)
        val token = take(tokenLength)
        take(2 + 4)
        val commandSignature = take(signatureLength)
        val commandLength = buffer.short.toInt() and 0xFFFF
        val commandCrc = take(4)
        val command = take(commandLength)
        if (!crc(tokenSignature + token).contentEquals(tokenCrc)) return null
        if (!crc(commandSignature + command).contentEquals(commandCrc)) return null
        val verifier = Signature.getInstance("SHA256withRSA").apply { initVerify(publicKey); update(command + challenge!!) }
        return command.takeIf { verifier.verify(commandSignature) }
    }

    private fun crc(bytes: ByteArray) = CRC32().apply { update(bytes) }.value.toByteArray().takeLast(4).toByteArray()

    private fun reply(body: ByteArray) = write(frame(0x24, body, extended = true))

    private fun frame(type: Int, body: ByteArray, extended: Boolean): ByteArray {
        var bytes = byteArrayOf(0x02, type.toByte(), (body.size and 0xFF).toByte())
        if (extended) bytes += (body.size shr 8).toByte()
        bytes += body
        return bytes + checksum(bytes) + 0x03
    }

    private fun checksum(bytes: ByteArray): ByteArray {
        var c0 = 0
        var c1 = 0
        for (b in bytes) {
            c0 = (c0 + b) and 0xFF
            c1 = (c1 + c0) and 0xFF
        }
        return byteArrayOf(c0.toByte(), c1.toByte())
    }

    private fun write(bytes: ByteArray) {
        val characteristic = server.getService(UUID.fromString(serviceId))
            .getCharacteristic(UUID.fromString(BLeSocketConfiguration.WRITE_CHAR_UUID))
        main.post {
            bytes.toList().chunked(20).forEach {
                callback.onCharacteristicWriteRequest(device, ++requestId, characteristic, false, true, 0, it.toByteArray())
            }
        }
    }

    /** Shadow of the app's GATT server that hands its notifications to the unit. */
    @Implements(BluetoothGattServer::class)
    class Server : ShadowBluetoothGattServer() {
        @RealObject lateinit var realServer: BluetoothGattServer
        var unit: KeylessUnit? = null

        override fun setGattServerCallback(callback: BluetoothGattServerCallback) {
            super.setGattServerCallback(callback)
            current = realServer
        }

        @Implementation
        protected fun notifyCharacteristicChanged(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, confirm: Boolean): Boolean {
            @Suppress("DEPRECATION")
            unit?.onNotified(characteristic.value.copyOf())
            return true
        }

        @Implementation
        protected fun connect(device: BluetoothDevice, autoConnect: Boolean): Boolean = true
    }

    companion object {
        @Volatile
        var current: BluetoothGattServer? = null

        /** Starts the app on a phone with Bluetooth LE on and the app's Bluetooth permissions granted. */
        fun startApp() {
            KeylessSingletons.reset()
            current = null
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
            TestApp.start()
        }
    }
}
