/*
 * Declares the Bluetooth LE operations as one interface: support and enabled checks, adapter state
 * callbacks, opening and closing a GATT server, advertising, connections, write responses and
 * characteristic notifications.
 */
package com.selralin.keyless.socket

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings

interface BLeAdapter {
    fun isBLeSupported(): Boolean
    fun isBLeAdvertisingSupported(): Boolean
    fun isEnabled(): Boolean
    fun registerForAdapterStateChanges(callback: (Boolean) -> Unit)
    fun unregisterForAdapterStateChanges()
    fun open(service: BluetoothGattService, callback: BluetoothGattServerCallback)
    fun advertise(settings: AdvertiseSettings, advertiseData: AdvertiseData, callback: AdvertiseCallback)
    /**
     * Takes the AdvertiseCallback because the platform identifies which advertisement to stop by
     * the callback it was started with.
     */
    fun stopAdvertisement(callback: AdvertiseCallback)
    fun connect(bluetoothDevice: BluetoothDevice)
    fun cancelConnection(bluetoothDevice: BluetoothDevice)
    fun close()
    fun getConnectedDevices(): List<BluetoothDevice>
    /**
     * The requestId selects which received write request is answered.
     */
    fun sendReceivedWriteRequest(bluetoothDevice: BluetoothDevice, requestId: Int)
    fun notifyCharacteristicChanged(bluetoothDevice: BluetoothDevice, characteristic: BluetoothGattCharacteristic)
}
