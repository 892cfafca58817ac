package com.selralin.keyless

/**
 * Turns the device's reply into a [DeviceToAppMessage]; throws when the bytes cannot be read.
 */
internal interface DeviceToAppMessageTransformer {
    /**
     * Throws for unreadable bytes instead of returning a partial message.
     */
    fun transform(data: ByteArray): DeviceToAppMessage
}
