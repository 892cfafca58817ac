/*
 * Runs one signed command at a time over a transport layer. send stores the command as pending and
 * sends only a request message. Transport callbacks then move its state along: a received
 * challenge is signed with the command, a challenge acknowledgement is checked, and the final
 * reply is handed on. The outgoingCommand field is the only shared state. Null means nothing is in
 * flight, and closing, failures, errors and a delivered result all reset it so a later send is
 * accepted. Results, errors and open/close events go to the delegate, and each step is logged with
 * the current command state.
 */
package com.selralin.keyless.command

import android.content.Context
import com.selralin.keyless.AppToDeviceMessage
import com.selralin.keyless.AppToDeviceMessageRequest
import com.selralin.keyless.BLeSocketConfiguration
import com.selralin.keyless.ChallengeSigner
import com.selralin.keyless.ClientMessage
import com.selralin.keyless.DefaultChallengeSigner
import com.selralin.keyless.DeviceCommandPayload
import com.selralin.keyless.Error
import com.selralin.keyless.IncomingChallenge
import com.selralin.keyless.IncomingChallengeAck
import com.selralin.keyless.KeylessTokenInfo
import com.selralin.keyless.errorName
import com.selralin.keyless.toHex
import com.selralin.keyless.logging.LogFields
import com.selralin.keyless.logging.Logger
import com.selralin.keyless.transport.DefaultTransportProtocol
import com.selralin.keyless.transport.TransportProtocol
import com.selralin.keyless.transport.TransportProtocolDelegate

/**
 * Faces callers as a CommandProtocol and faces its own transport as that transport's delegate. All
 * command progress is driven from the transport callbacks below.
 */
internal class DefaultCommandProtocol(
    private val log: Logger,
    private val challengeSigner: ChallengeSigner,
    private val transportProtocol: TransportProtocol
) : CommandProtocol, TransportProtocolDelegate {
    /**
     * The pending command, or null when idle. Only send sets it. open, close, every failure path
     * and a delivered result clear it.
     */
    private var outgoingCommand: OutgoingCommand? = null

    /**
     * Receives open/close events, the raw command result bytes, and every error raised here or
     * passed up from the transport. Leaving it null silently drops all of these.
     */
    override var delegate: CommandProtocolDelegate? = null

    /**
     * Builds the default signer and a transport bound to the given context. The primary
     * constructor lets both be supplied instead.
     */
    constructor(context: Context, log: Logger) : this(
        log,
        DefaultChallengeSigner(),
        DefaultTransportProtocol(context, log)
    )

    init {
        // Registering here means transport callbacks reach this instance from construction on. Any
        // delegate previously set on that transport is replaced.
        transportProtocol.delegate = this
    }

    override fun open(configuration: BLeSocketConfiguration) {
        log.d(
            message = "Initiating connection in CommandProtocol layer",
            DefaultAttributes + (LogFields.OUTGOING_COMMAND_STATE.key to outgoingCommand.getCurrentState())
        )
        // Clearing before opening stops a command left over from an earlier connection from
        // reacting to data on the new one.
        outgoingCommand = null
        transportProtocol.open(configuration)
    }

    override fun close() {
        log.d(
            message = "Closing connection in CommandProtocol layer",
            DefaultAttributes + (LogFields.OUTGOING_COMMAND_STATE.key to outgoingCommand.getCurrentState())
        )

        // Drop any pending command so a new one can be sent afterwards
        outgoingCommand = null

        // The pending command is cleared before the transport is closed, so nothing can still
        // match it if transport callbacks follow.
        transportProtocol.close()
    }

    override fun send(message: ClientMessage) {
        log.d(
            message = "Sending operation to keyless device",
            DefaultAttributes + (LogFields.OUTGOING_COMMAND_STATE.key to outgoingCommand.getCurrentState())
        )

        // Only one command may be in flight. A second send is dropped with a warning only: the
        // delegate gets no callback, so the caller is not told.
        if (outgoingCommand != null) {
            log.w(
                message = "Attempt to initiate new operation while one is in progress",
                DefaultAttributes + (LogFields.OUTGOING_COMMAND_STATE.key to outgoingCommand.getCurrentState())
            )
            return
        }

        // The command is stored before anything is written, so the transport's send callback finds
        // it in REQUESTING_TO_SEND. Its bytes are kept for signing once the challenge arrives.
        outgoingCommand = OutgoingCommand(
            deviceCommandMessage = message.deviceCommandMessage,
            keylessTokenInfo = message.keylessTokenInfo,
            state = CommandState.REQUESTING_TO_SEND
        )

        // Only the request message goes out now. The command payload follows later, after the
        // challenge is received and signed.
        transportProtocol.send(AppToDeviceMessageRequest().bytes)
    }

    //region TransportProtocolDelegate

    override fun onProtocolOpen(protocol: TransportProtocol) {
        log.v(
            message = "Connection established in CommandProtocol layer",
            DefaultAttributes + (LogFields.OUTGOING_COMMAND_STATE.key to outgoingCommand.getCurrentState())
        )
        // The null check and the safe call both guard the same case. Open is reported upward
        // without touching the pending command.
        if (delegate != null) {
            delegate?.onProtocolOpen(this)
        }
    }

    override fun onProtocolClose(protocol: TransportProtocol) {
        log.v(
            message = "Closing connection in CommandProtocol layer",
            DefaultAttributes + (LogFields.OUTGOING_COMMAND_STATE.key to outgoingCommand.getCurrentState())
        )

        // Drop any pending command so a new one can be sent afterwards
        outgoingCommand = null
        // The command is cleared before notifying, so the delegate may call send again from inside
        // this callback.
        delegate?.onProtocolClose(this)
    }

    override fun onProtocolSend(protocol: TransportProtocol) {
        // The lambda parameter shadows the field. Logging and the next state use this snapshot,
        // while the write below goes to the field itself.
        outgoingCommand?.let { outgoingCommand ->
            log.v(
                message = "Command data successfully sent to device",
                DefaultAttributes + (LogFields.OUTGOING_COMMAND_STATE.key to outgoingCommand.getCurrentState())
            )

            // The write uses a safe call on the field, so nothing is written if the field was
            // cleared in the meantime. The new state is computed from the snapshot's state.
            this.outgoingCommand?.state = outgoingCommand.state.updateState()
        }
    }

    override fun onProtocolFailToSend(protocol: TransportProtocol, error: Error) {
        log.e(
            message = "Command data has failed to send",
            DefaultAttributes + mapOf(
                LogFields.OUTGOING_COMMAND_STATE.key to outgoingCommand.getCurrentState(),
                LogFields.ERROR.key to error.errorName
            )
        )

        // A send failure with no pending command is only logged and never reaches the delegate.
        outgoingCommand ?: return

        outgoingCommand = null

        if (delegate != null) {
            delegate?.onProtocol(this, error)
        }
    }

    override fun onProtocolReceive(protocol: TransportProtocol, dataReceived: ByteArray) {
        log.d(
            message = "CommandProtocol layer received data from device",
            DefaultAttributes + (LogFields.OUTGOING_COMMAND_STATE.key to outgoingCommand.getCurrentState())
        )
        // Data that arrives while no command is pending is logged and otherwise ignored.
        outgoingCommand?.let { outgoingCommand ->
            when (outgoingCommand.state) {
                CommandState.AWAITING_CHALLENGE -> {
                    // The challenge parser signals bad input with IllegalArgumentException. That
                    // exception becomes MalformedChallengeDataError and ends the command.
                    val randomBytes = try {
                        IncomingChallenge(dataReceived).randomBytes
                    } catch (_: IllegalArgumentException) {
                        log.e(
                            message = "Error occurred on receiving challenge",
                            DefaultAttributes + mapOf(
                                LogFields.OUTGOING_COMMAND_STATE.key to outgoingCommand.getCurrentState(),
                                LogFields.ERROR.key to DefaultCommandProtocolError.MalformedChallengeDataError.errorName
                            )
                        )

                        log.v(
                            message = "received malformed challenge data - (${dataReceived.toHex()})"
                        )

                        // The command is cleared before the delegate is called, so a send made
                        // from that callback is accepted.
                        this.outgoingCommand = null
                        if (delegate != null) {
                            delegate?.onProtocol(
                                this,
                                DefaultCommandProtocolError.MalformedChallengeDataError
                            )
                        }

                        return
                    }

                    // The signed input is the command bytes followed by the challenge bytes. For
                    // example, a 4-byte command and a 16-byte challenge give 20 bytes to sign. Any
                    // exception from the signer becomes CommandSigningError.
                    val challengeSignature = try {
                        challengeSigner.sign(
                            message = outgoingCommand.deviceCommandMessage + randomBytes,
                            key = outgoingCommand.keylessTokenInfo.reservationPrivateKey
                        )
                    } catch (_: Exception) {
                        log.e(
                            message = "Error occurred on signing command message",
                            DefaultAttributes + mapOf(
                                LogFields.OUTGOING_COMMAND_STATE.key to outgoingCommand.getCurrentState(),
                                LogFields.ERROR.key to DefaultCommandProtocolError.CommandSigningError.errorName
                            )
                        )
                        this.outgoingCommand = null
                        if (delegate != null) {
                            delegate?.onProtocol(
                                this,
                                DefaultCommandProtocolError.CommandSigningError
                            )
                        }
                        return
                    }

                    // The payload carries the token info, the plain command bytes and the
                    // signature. The device receives the command itself next to its signature.
                    val deviceCommandPayloadData = DeviceCommandPayload.buildDeviceCommandPayload(
                        keylessTokenInfo = outgoingCommand.keylessTokenInfo,
                        commandMessage = outgoingCommand.deviceCommandMessage,
                        signedCommandMessageHash = challengeSignature
                    ).bytes

                    // The state moves on before the payload is handed to the transport. Any
                    // transport callback for this send therefore already sees the new state.
                    this.outgoingCommand?.state = outgoingCommand.state.updateState()

                    transportProtocol.send(
                        AppToDeviceMessage(DeviceCommandPayload.MESSAGE_TYPE, deviceCommandPayloadData).bytes
                    )
                }
                // A reply in this state finishes the command. The field is cleared first, then the
                // raw bytes go to the delegate without being interpreted here.
                CommandState.AWAITING_COMMAND_RESULT -> {
                    this.outgoingCommand = null

                    delegate?.onProtocol(this, dataReceived)
                }
                // A malformed acknowledgement is handled like a malformed challenge: it is logged,
                // the command is cleared, and an error is reported.
                CommandState.AWAITING_CHALLENGE_ACK -> {
                    val challengeAck = try {
                        IncomingChallengeAck(dataReceived)
                    } catch (_: IllegalArgumentException) {
                        log.e(
                            message = "Error occurred on receiving challenge ack",
                            DefaultAttributes + mapOf(
                                LogFields.OUTGOING_COMMAND_STATE.key to outgoingCommand.getCurrentState(),
                                LogFields.ERROR.key to DefaultCommandProtocolError.MalformedChallengeAckError.errorName
                            )
                        )

                        log.v(
                            message = "received malformed challenge ack data - (${dataReceived.toHex()})"
                        )

                        this.outgoingCommand = null
                        if (delegate != null) {
                            delegate?.onProtocol(
                                this,
                                DefaultCommandProtocolError.MalformedChallengeAckError
                            )
                        }
                        return
                    }
                    // Only an ack byte of 0 lets the command continue. Any other value, for
                    // example 1, clears the command and reports ChallengeAckError.
                    if (challengeAck.ackValue == 0.toByte()) {
                        this.outgoingCommand?.state = outgoingCommand.state.updateState()
                    } else {
                        // The field is cleared before logging. The log lines below still show the
                        // state because they read the captured snapshot.
                        this.outgoingCommand = null
                        log.e(
                            message = "Challenge failed ack ${challengeAck.ackValue}",
                            DefaultAttributes + mapOf(
                                LogFields.OUTGOING_COMMAND_STATE.key to outgoingCommand.getCurrentState(),
                                LogFields.ERROR.key to DefaultCommandProtocolError.ChallengeAckError.errorName
                            )
                        )

                        log.v(
                            message = "failed challenge ack data - (${dataReceived.toHex()})"
                        )
                        // The delegate is called here without the null check used on the other
                        // error paths. The safe call alone covers a null delegate.
                        delegate?.onProtocol(
                            this,
                            DefaultCommandProtocolError.ChallengeAckError
                        )
                    }
                }
                // Data received in any other state is ignored
                else -> {}
            }
        }
    }

    override fun onProtocolFailToReceive(protocol: TransportProtocol, error: Error) {
        log.e(
            message = "CommandProtocol failed to receive data from device",
            DefaultAttributes + mapOf(
                LogFields.OUTGOING_COMMAND_STATE.key to outgoingCommand.getCurrentState(),
                LogFields.ERROR.key to error.errorName
            )
        )

        // As with send failures, a receive error with no pending command stays in the log only.
        outgoingCommand ?: return

        outgoingCommand = null

        if (delegate != null) {
            delegate?.onProtocol(this, error)
        }
    }

    override fun onProtocolClosedUnexpectedly(protocol: TransportProtocol, error: Error) {
        log.e(
            message = "CommandProtocol connection closed unexpectedly",
            DefaultAttributes + mapOf(
                LogFields.OUTGOING_COMMAND_STATE.key to outgoingCommand.getCurrentState(),
                LogFields.ERROR.key to error.errorName
            )
        )

        // Unlike the failure callbacks, this clears the command and notifies the delegate even
        // when nothing was pending.
        this.outgoingCommand = null
        delegate?.onProtocolClosedUnexpectedly(this, error)
    }

    //endregion

    data class OutgoingCommand(
        var deviceCommandMessage: ByteArray,
        var keylessTokenInfo: KeylessTokenInfo,
        var state: CommandState = CommandState.IDLE
    )

    /**
     * Errors raised by this layer itself.
     */
    sealed class DefaultCommandProtocolError : Error() {
        /**
         * Each object is reported through onProtocol when its step fails. Each overrides toString
         * to return its bare name.
         */
        data object MalformedChallengeDataError : DefaultCommandProtocolError() {
            override fun toString(): String = "MalformedChallengeDataError"
        }
        data object CommandSigningError : DefaultCommandProtocolError() {
            override fun toString(): String = "CommandSigningError"
        }
        data object MalformedChallengeAckError : DefaultCommandProtocolError() {
            override fun toString(): String = "MalformedChallengeAckError"
        }
        data object ChallengeAckError : DefaultCommandProtocolError() {
            override fun toString(): String = "ChallengeAckError"
        }
    }

    companion object {
        private const val SOURCE_CONTEXT = "CommandProtocol"
        /**
         * Base attributes for every log call. Each call adds the current state with plus, which
         * creates a new map and leaves this one unchanged.
         */
        private val DefaultAttributes: Map<String, String> = mutableMapOf(
            LogFields.SOURCE_CONTEXT.key to SOURCE_CONTEXT
        )
    }
}
