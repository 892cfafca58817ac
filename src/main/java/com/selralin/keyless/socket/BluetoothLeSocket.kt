/*
 * open checks the adapter, builds one primary service with a notify characteristic and a write
 * characteristic, and starts advertising. The socket counts as open only when the device writes
 * the CCCD to enable notifications. Writes to the write characteristic reach the delegate as
 * received data. sendData sets the notify characteristic's value and pushes a notification, and
 * its outcome arrives later in onNotificationSent. The mutable fields are shared between these
 * calls and the GATT callbacks. teardown clears device and mtu, so a later sendData reports
 * SocketNotConnected.
 */
package com.selralin.keyless.socket

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.os.ParcelUuid
import com.selralin.keyless.BLeSocketConfiguration
import com.selralin.keyless.Error
import com.selralin.keyless.errorName
import com.selralin.keyless.logging.LogFields
import com.selralin.keyless.logging.Logger
import java.util.UUID

/**
 * [Socket] over a GATT server that the keyless device connects to as a central: the app
 * advertises the token's service, the device subscribes to the notify characteristic and writes
 * to the write characteristic. Data to the device goes out as notifications.
 */
internal class BluetoothLeSocket(
    context: Context,
    private val log: Logger,
    private val adapter: BLeAdapter = DefaultBLeAdapter(context, BlePermissionChecker(context, log), log)
) : Socket {
    override var delegate: SocketDelegate? = null

    /**
     * Usable payload bytes per packet; null until the device negotiates an MTU, and null again
     * after teardown.
     */
    private var mtu: Int? = null
    /**
     * The connected central, set on connection and on subscription and cleared by teardown;
     * sendData needs it.
     */
    private var device: BluetoothDevice? = null
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Kept so that onCharacteristicWriteRequest can ignore writes aimed at any other
     * characteristic.
     */
    private var writeCharacteristicId: UUID? = null

    override fun getMtu(): Int? = mtu

    override fun open(configuration: BLeSocketConfiguration) {
        log.d("Opening Bluetooth LE socket", DefaultAttributes)
        // Checked in this order, and the first failure wins: an adapter without BLE reports
        // BLeNotSupported even when Bluetooth is also off.
        val adapterError = when {
            !adapter.isBLeSupported() -> BLeAdapterError.BLeNotSupported
            !adapter.isEnabled() -> BLeAdapterError.BluetoothNotEnabled
            !adapter.isBLeAdvertisingSupported() -> BLeAdapterError.BLeAdvertisingNotSupported
            else -> null
        }
        if (adapterError != null) {
            closeUnexpectedly(adapterError)
            return
        }

        // UUID.fromString throws IllegalArgumentException for a malformed id; it is not caught
        // here, so open exits before anything is registered.
        val serviceId = UUID.fromString(configuration.serviceID)
        val notify = BluetoothGattCharacteristic(
            UUID.fromString(configuration.notifyCharacteristicID),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ
        ).apply {
            // The central subscribes by writing to this descriptor, and onDescriptorWriteRequest
            // watches for that write.
            addDescriptor(
                BluetoothGattDescriptor(
                    CLIENT_CHARACTERISTIC_CONFIGURATION,
                    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
                )
            )
        }
        // Both write types are allowed, so the device may write with or without a response;
        // responseNeeded in the callback tells which one it used.
        val write = BluetoothGattCharacteristic(
            UUID.fromString(configuration.writeCharacteristicID),
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        val service = BluetoothGattService(serviceId, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(notify)
            addCharacteristic(write)
        }
        // Stored before the adapter calls so that sendData and the write callback can find them;
        // teardown does not clear them.
        notifyCharacteristic = notify
        writeCharacteristicId = write.uuid

        try {
            // These steps run in this order. A PermissionError from any of them skips the rest and
            // goes to closeUnexpectedly, whose teardown runs every undo step whether or not its
            // step had started. If Bluetooth is turned off later, the socket closes with
            // BluetoothNotEnabled.
            adapter.registerForAdapterStateChanges { enabled ->
                if (!enabled) closeUnexpectedly(BLeAdapterError.BluetoothNotEnabled)
            }
            adapter.open(service, gattServerCallback)
            // Connectable, low-latency, high-power advertising; a timeout of 0 sets no time limit,
            // so it runs until a subscription or teardown stops it.
            adapter.advertise(
                AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .setConnectable(true)
                    .setTimeout(0)
                    .build(),
                AdvertiseData.Builder().addServiceUuid(ParcelUuid(serviceId)).build(),
                advertiseCallback
            )
        } catch (e: PermissionError) {
            closeUnexpectedly(e)
        }
    }

    /**
     * Fails at once with SocketNotConnected while no central is known; a call that reaches the
     * adapter reports success or failure later, through onNotificationSent.
     */
    override fun sendData(data: ByteArray) {
        val device = device
        val characteristic = notifyCharacteristic
        if (device == null || characteristic == null) {
            delegate?.onSocketFailToSend(this, SocketError.SocketNotConnected)
            return
        }
        try {
            // The bytes travel on the characteristic object itself, which is handed to the adapter
            // next.
            @Suppress("DEPRECATION")
            characteristic.value = data
            adapter.notifyCharacteristicChanged(device, characteristic)
        } catch (e: PermissionError) {
            delegate?.onSocketFailToSend(this, e)
        }
    }

    /**
     * Tears the server down and always reports [SocketDelegate.onSocketClose].
     */
    override fun close() {
        log.d("Closing Bluetooth LE socket", DefaultAttributes)
        // teardown runs before the delegate is told, so device and mtu are already cleared by the
        // time onSocketClose is called.
        teardown()
        delegate?.onSocketClose(this)
    }

    /**
     * Used for adapter checks, permission refusals, advertising failure, disconnection and
     * unsubscribe writes; it logs the error name, tears down, and reports
     * onSocketClosedUnexpectedly rather than onSocketClose.
     */
    private fun closeUnexpectedly(error: Error) {
        log.e("Bluetooth LE socket closed unexpectedly", DefaultAttributes + (LogFields.ERROR.key to error.errorName))
        teardown()
        delegate?.onSocketClosedUnexpectedly(this, error)
    }

    /**
     * Each wrapped adapter step is tried even when an earlier one was refused; cancelConnection
     * runs only while a device is known.
     */
    private fun teardown() {
        adapter.unregisterForAdapterStateChanges()
        ignoringPermissionErrors { adapter.stopAdvertisement(advertiseCallback) }
        device?.let { ignoringPermissionErrors { adapter.cancelConnection(it) } }
        ignoringPermissionErrors { adapter.close() }
        device = null
        mtu = null
    }

    /**
     * Only PermissionError is caught and logged as a warning; any other exception still
     * propagates.
     */
    private fun ignoringPermissionErrors(block: () -> Unit) {
        try {
            block()
        } catch (e: PermissionError) {
            log.w("Bluetooth LE socket teardown step refused", DefaultAttributes + (LogFields.ERROR.key to e.errorName))
        }
    }

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            // The platform's error code is not passed on; every advertising start failure becomes
            // BLeAdvertisingStartFailure.
            closeUnexpectedly(BLeAdapterError.BLeAdvertisingStartFailure)
        }
    }

    private val gattServerCallback = object : BluetoothGattServerCallback() {
        // A connection alone does not open the socket; only the notification subscription below
        // does.
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                this@BluetoothLeSocket.device = device
                ignoringPermissionErrors { adapter.connect(device) }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && device == this@BluetoothLeSocket.device) {
                closeUnexpectedly(SocketError.RemoteBleDeviceDisconnected)
            }
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {
            // Writes to any other descriptor get no response and change nothing.
            if (descriptor.uuid != CLIENT_CHARACTERISTIC_CONFIGURATION) return
            // The response goes out before the value is checked, so an unsubscribe write is
            // acknowledged too.
            if (responseNeeded) ignoringPermissionErrors { adapter.sendReceivedWriteRequest(device, requestId) }
            // A null value fails contentEquals and is handled like a disable write. On enable,
            // advertising stops because a central is now subscribed, and the delegate hears that
            // the socket is open.
            if (value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                this@BluetoothLeSocket.device = device
                ignoringPermissionErrors { adapter.stopAdvertisement(advertiseCallback) }
                delegate?.onSocketOpen(this@BluetoothLeSocket)
            } else {
                closeUnexpectedly(SocketError.NotificationDescriptorDisabled)
            }
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {
            // Writes aimed at other characteristics are dropped without a response.
            if (characteristic.uuid != writeCharacteristicId) return
            if (responseNeeded) ignoringPermissionErrors { adapter.sendReceivedWriteRequest(device, requestId) }
            // A null value reaches the delegate as a receive failure, not as an empty packet.
            if (value == null) {
                delegate?.onSocketFailToReceive(this@BluetoothLeSocket, SocketError.InvalidSocketState)
            } else {
                delegate?.onSocketReceive(this@BluetoothLeSocket, value)
            }
        }

        // Completes a sendData call: GATT_SUCCESS maps to onSocketSend, and any other status maps
        // to InvalidSocketState.
        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                delegate?.onSocketSend(this@BluetoothLeSocket)
            } else {
                delegate?.onSocketFailToSend(this@BluetoothLeSocket, SocketError.InvalidSocketState)
            }
        }

        // Example: a negotiated MTU of 517 leaves 514 bytes per notification, and the default of
        // 23 leaves 20.
        override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
            // Three bytes of each ATT packet are the opcode and handle.
            this@BluetoothLeSocket.mtu = mtu - ATT_HEADER_SIZE
        }
    }

    companion object {
        private const val SOURCE_CONTEXT = "BluetoothLeSocket"
        private const val ATT_HEADER_SIZE = 3
        /**
         * The standard Bluetooth SIG UUID of the client characteristic configuration descriptor,
         * 0x2902 in the base UUID.
         */
        private val CLIENT_CHARACTERISTIC_CONFIGURATION: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val DefaultAttributes = mapOf(LogFields.SOURCE_CONTEXT.key to SOURCE_CONTEXT)
    }
}
