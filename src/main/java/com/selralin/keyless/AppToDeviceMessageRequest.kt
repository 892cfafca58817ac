package com.selralin.keyless

/**
 * Opens a command exchange: message type 0x00 carrying the protocol version the device answers
 * with in its challenge.
 */
internal class AppToDeviceMessageRequest : AppToDeviceMessage(0x00, byteArrayOf(0x01, 0x00))
