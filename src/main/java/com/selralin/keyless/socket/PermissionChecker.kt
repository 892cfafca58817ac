/*
 * Checks Bluetooth permissions before adapter calls, throwing the matching PermissionError when
 * one is missing.
 */
package com.selralin.keyless.socket

internal interface PermissionChecker {
    @Throws(PermissionError.ConnectPermissionNotGranted::class)
    fun checkConnectPermission()

    @Throws(PermissionError.AdvertisePermissionNotGranted::class)
    fun checkAdvertisePermission()
}
