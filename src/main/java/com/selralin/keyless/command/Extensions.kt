/*
 * Turns an outgoing command's state into a fixed readable label, one label per CommandState value.
 */
package com.selralin.keyless.command

internal fun DefaultCommandProtocol.OutgoingCommand?.getCurrentState() : String {
    return when (this?.state) {
        // A null command gives "Unset" instead of failing.
        null -> "Unset"
        CommandState.IDLE -> "Idle"
        CommandState.REQUESTING_TO_SEND -> "RequestingToSend"
        CommandState.AWAITING_CHALLENGE -> "AwaitingChallenge"
        CommandState.ISSUING_COMMAND -> "IssuingCommand"
        CommandState.AWAITING_CHALLENGE_ACK -> "AwaitingChallengeAck"
        CommandState.AWAITING_COMMAND_RESULT -> "AwaitingCommandResult"
    }
}
