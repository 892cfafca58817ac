/*
 * Encodes a set of operations as one protobuf device command message, mapping each operation to a
 * protobuf command and merging their numbers into a single integer field.
 */
package com.selralin.keyless

import com.selralin.keyless.logging.Logger
import unnamed.CarshareMessaging
import unnamed.CarshareMessaging.DeviceCommandMessage.Command

/**
 * Transform operations to byte array based on protobuf definition
 */
internal class ProtobufDeviceCommandTransformer(private val log: Logger) : DeviceCommandTransformer {

    override fun transform(operations: Set<Operation>): ByteArray {
        // The command numbers are OR-ed together, so if two commands had numbers 1 and 4 the field
        // would be 5; an empty set yields 0.
        val command = operations.map { map(it) }.fold(0) { acc, protoCommand -> acc or protoCommand.number }
        return CarshareMessaging.DeviceCommandMessage.newBuilder().setCommand(command).build().toByteArray()
    }

    private fun map(operation: Operation): Command {
        // The when is exhaustive over the enum, so a new Operation does not compile until it is
        // mapped here.
        return when (operation) {
            Operation.CHECK_IN -> Command.CHECKIN
            Operation.CHECK_OUT -> Command.CHECKOUT
            Operation.IGNITION_ENABLE -> Command.MOBILIZE
            Operation.IGNITION_INHIBIT -> Command.IMMOBILIZE
            Operation.LOCATE -> Command.LOCATE
            Operation.LOCK -> Command.LOCK
            Operation.UNLOCK_ALL -> Command.UNLOCK_ALL
            Operation.UNLOCK_DRIVER -> Command.UNLOCK_DRIVER
            Operation.OPEN_TRUNK -> Command.OPEN_TRUNK
            Operation.CLOSE_TRUNK -> Command.CLOSE_TRUNK
        }
    }
}
