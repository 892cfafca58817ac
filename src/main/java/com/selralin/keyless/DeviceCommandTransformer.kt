package com.selralin.keyless

/**
 * Turns the operations to run into the command message sent to the device.
 */
internal interface DeviceCommandTransformer {
    /**
     * Encodes all the requested operations into one command message.
     */
    fun transform(operations: Set<Operation>): ByteArray
}
