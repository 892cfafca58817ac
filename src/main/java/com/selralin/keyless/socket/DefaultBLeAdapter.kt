/*
 * Wraps the Android BluetoothManager so the app can act as a BLE peripheral: it reports adapter
 * capabilities, passes adapter on/off broadcasts to one callback, starts and stops LE advertising,
 * and owns a single GATT server. The server-side methods (connect, cancelConnection,
 * notifyCharacteristicChanged, sendReceivedWriteRequest) do nothing until open has set gattServer,
 * and close resets it to null. Before most Bluetooth calls, a PermissionChecker check runs; its
 * interface declares that it throws a PermissionError when the permission is missing.
 */
package com.selralin.keyless.socket

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import com.selralin.keyless.logging.LogFields
import com.selralin.keyless.logging.Logger

/**
 * The class is its own BroadcastReceiver, which registerForAdapterStateChanges registers for
 * ACTION_STATE_CHANGED.
 */
internal class DefaultBLeAdapter(
    val context: Context,
    private val permissionChecker: PermissionChecker,
    private val log: Logger
) : BLeAdapter, BroadcastReceiver() {

    /**
     * Null means no server is open, and every server operation then returns silently.
     */
    private var gattServer: BluetoothGattServer? = null
    /**
     * Non-null only while the receiver is registered, so unregisterForAdapterStateChanges uses it
     * as the registration flag.
     */
    private var stateChangeCallback: ((Boolean) -> Unit)? = null

    companion object {
        private const val SOURCE_CONTEXT = "DefaultBLeAdapter"
        /**
         * Passed with every log line to tag its source.
         */
        private val DefaultAttributes = mutableMapOf<String, String>(
            LogFields.SOURCE_CONTEXT.key to SOURCE_CONTEXT
        )
    }

    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    /**
     * A null adapter, on a device without Bluetooth, is reported as disabled.
     */
    override fun isEnabled(): Boolean =
        bluetoothManager.adapter != null && bluetoothManager.adapter.isEnabled

    override fun isBLeSupported(): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)

    /**
     * The platform returns a null advertiser when Bluetooth is off or LE advertising is
     * unsupported, so this also reads false while the adapter is off.
     */
    override fun isBLeAdvertisingSupported(): Boolean =
        bluetoothManager.adapter != null && bluetoothManager.adapter.bluetoothLeAdvertiser != null

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent gives null and a missing extra gives ERROR; neither matches a branch
        // below, so only the callback runs.
        val state = intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
        when (state) {
            BluetoothAdapter.STATE_ON -> log.i("Bluetooth adapter state changed to ON", DefaultAttributes)
            BluetoothAdapter.STATE_OFF -> log.i("Bluetooth adapter state changed to OFF", DefaultAttributes)
            BluetoothAdapter.STATE_TURNING_ON -> log.i("Bluetooth adapter state changed to TURNING_ON", DefaultAttributes)
            BluetoothAdapter.STATE_TURNING_OFF -> log.i("Bluetooth adapter state changed to TURNING_OFF", DefaultAttributes)
        }
        // The callback gets the adapter's current state rather than the extra, so TURNING_ON and
        // TURNING_OFF both report false, and only STATE_ON reports true.
        stateChangeCallback?.invoke(isEnabled())
    }

    override fun registerForAdapterStateChanges(callback: (Boolean) -> Unit) {
        // Dropping any earlier registration first keeps the receiver from being registered twice,
        // and only the newest callback fires.
        unregisterForAdapterStateChanges()
        stateChangeCallback = callback
        log.i("Registering for adapter state changes", DefaultAttributes)
        context.registerReceiver(this, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    override fun unregisterForAdapterStateChanges() {
        // Without a callback there is nothing registered, so repeated calls are harmless.
        if (stateChangeCallback != null) {
            log.i("Unregistering for adapter state changes", DefaultAttributes)
            stateChangeCallback = null
            try {
                context.unregisterReceiver(this)
            } catch (e: IllegalArgumentException) {
                // Receiver not registered or already unregistered
                log.w("Receiver not registered or already unregistered. Ignoring.", DefaultAttributes)
            }
        }
    }

    override fun getConnectedDevices(): List<BluetoothDevice> {
        log.d("Getting connected devices from bluetooth manager", DefaultAttributes)
        permissionChecker.checkConnectPermission()
        // This returns only devices connected through the GATT server profile.
        val connectedDevices = bluetoothManager.getConnectedDevices(BluetoothGatt.GATT_SERVER)
        log.d("Found ${connectedDevices.size} connected devices", DefaultAttributes)
        return connectedDevices
    }

    override fun advertise(settings: AdvertiseSettings, advertiseData: AdvertiseData, callback: AdvertiseCallback) {
        if (!isBLeAdvertisingSupported()) {
            log.w("Advertising is not supported on this device", DefaultAttributes)
            return
        }
        // These three capability checks only log, and advertising goes ahead anyway.
        if (!bluetoothManager.adapter.isMultipleAdvertisementSupported) {
            log.w("Multiple advertisement is not supported on this device", DefaultAttributes)
        }
        if (!bluetoothManager.adapter.isOffloadedFilteringSupported) {
            log.w("Offloaded filtering is not supported on this device", DefaultAttributes)
        }
        if (!bluetoothManager.adapter.isOffloadedScanBatchingSupported) {
            log.w("Offloaded scan batching is not supported on this device", DefaultAttributes)
        }
        // The permission is checked after the support check, so an unsupported device returns
        // without a check.
        permissionChecker.checkAdvertisePermission()
        // Success or failure arrives later through the callback.
        bluetoothManager.adapter.bluetoothLeAdvertiser.startAdvertising(settings, advertiseData, callback)
    }

    /**
     * Pass the same callback instance given to advertise, because the platform identifies the
     * advertisement by that callback.
     */
    override fun stopAdvertisement(callback: AdvertiseCallback) {
        if (isBLeAdvertisingSupported()) {
            log.i("Stopping advertising", DefaultAttributes)
            permissionChecker.checkAdvertisePermission()
            bluetoothManager.adapter.bluetoothLeAdvertiser.stopAdvertising(callback)
        }
    }

    override fun open(service: BluetoothGattService, callback: BluetoothGattServerCallback) {
        permissionChecker.checkConnectPermission()
        // Results of adding the service arrive through the given server callback.
        gattServer = bluetoothManager.openGattServer(context, callback).apply {
            addService(service)
        }
    }

    override fun close() {
        gattServer?.let {
            permissionChecker.checkConnectPermission()
            // Resetting the field lets open be called again and makes later server calls no-ops.
            it.clearServices()
            it.close()
            gattServer = null
        }
    }

    override fun connect(bluetoothDevice: BluetoothDevice) {
        gattServer?.let {
            permissionChecker.checkConnectPermission()
            // With autoConnect set to false, this makes a direct attempt; a false result only
            // means the attempt could not start, and it is logged, not thrown.
            if (!it.connect(bluetoothDevice, false)) {
                log.w("GattServer failed to initiate connection to $bluetoothDevice", DefaultAttributes)
            }
        }
    }

    override fun cancelConnection(bluetoothDevice: BluetoothDevice) {
        gattServer?.let {
            permissionChecker.checkConnectPermission()
            it.cancelConnection(bluetoothDevice)
        }
    }

    override fun notifyCharacteristicChanged(
        bluetoothDevice: BluetoothDevice,
        characteristic: BluetoothGattCharacteristic
    ) {
        gattServer?.let {
            permissionChecker.checkConnectPermission()
            // Setting confirm to false sends a notification rather than an indication.
            it.notifyCharacteristicChanged(bluetoothDevice, characteristic, false)
        }
    }

    override fun sendReceivedWriteRequest(bluetoothDevice: BluetoothDevice, requestId: Int) {
        gattServer?.let {
            permissionChecker.checkConnectPermission()
            // This acknowledges a write whose requestId came from the server callback, with
            // success, offset 0 and no value.
            it.sendResponse(bluetoothDevice, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
        }
    }
}
