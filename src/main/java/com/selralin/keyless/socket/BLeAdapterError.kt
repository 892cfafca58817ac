/*
 * Lists the Bluetooth LE failures as singleton subclasses of the shared Error type.
 */
package com.selralin.keyless.socket

import com.selralin.keyless.Error

sealed class BLeAdapterError : Error() {
    data object BLeNotSupported : BLeAdapterError()

    data object BluetoothNotEnabled : BLeAdapterError()

    data object BLeAdvertisingNotSupported : BLeAdapterError()

    data object BLeAdvertisingStartFailure : BLeAdapterError()
}
