/*
 * Errors for a missing connect or advertise Bluetooth permission, each a singleton.
 */
package com.selralin.keyless.socket

import com.selralin.keyless.Error

sealed class PermissionError : Error() {
    data object ConnectPermissionNotGranted : PermissionError()

    data object AdvertisePermissionNotGranted : PermissionError()
}
