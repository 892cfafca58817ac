/*
 * Serializable value pairing a virtual key id with a device serial number.
 */
package com.selralin.keyless

import kotlinx.serialization.Serializable

@Serializable
data class VirtualKeyInfo(val virtualKeyId: String, val deviceSerialNumber: String)
