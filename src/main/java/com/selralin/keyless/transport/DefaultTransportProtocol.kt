/*
 * Runs a framed byte protocol over a Bluetooth LE socket: it opens the socket, repeats a one-byte
 * sync message until the device sends a handshake request, replies with a handshake confirmation,
 * and reports the connection open once the device's acknowledgement arrives. connectionState
 * drives this sequence, moving from IDLE through CONNECTING, SYNCING and HANDSHAKING to CONNECTED,
 * and every failure path returns it to IDLE. Outgoing messages are framed with a start byte, type,
 * length, body, two-byte running-sum checksum and end byte, then sent in MTU-sized chunks tracked
 * in outgoing. Incoming socket packets are joined in incoming until the length taken from the
 * first packet is reached, and only then dispatched by state.
 */
package com.selralin.keyless.transport

import android.content.Context
import com.selralin.keyless.AsyncExecuter
import com.selralin.keyless.BLeSocketConfiguration
import com.selralin.keyless.BinaryDataResponse
import com.selralin.keyless.CoroutineExecuter
import com.selralin.keyless.Error
import com.selralin.keyless.errorName
import com.selralin.keyless.logging.LogFields
import com.selralin.keyless.logging.Logger
import com.selralin.keyless.socket.BluetoothLeSocket
import com.selralin.keyless.socket.Socket
import com.selralin.keyless.socket.SocketDelegate
import com.selralin.keyless.toByteArray
import com.selralin.keyless.toHex

/**
 * The default [TransportProtocol] implementation that enables bidirectional communication between the application and the Keyless
 * Device. This class provides the necessary implementation to establish a socket connection to the device over Bluetooth LE, provide data
 * parsing and binary messaging services.
 *
 * @property log [Logger] instance that is responsible for logging at all log levels
 * @property executer [AsyncExecuter] instance used to execute delayed tasks
 * @property socket [Socket] instance used to perform Bluetooth LE socket transactions
 */
internal class DefaultTransportProtocol(
    private val log: Logger,
    private val executer: AsyncExecuter,
    private val socket: Socket
) : TransportProtocol, SocketDelegate {
    /**
     * Receives open, close, send, receive and failure notifications; every call is null-safe, so
     * the protocol still runs with no delegate set.
     */
    override var delegate: TransportProtocolDelegate? = null
    /**
     * Reassembly buffer for a frame that has started arriving; non-null means the next packet is
     * appended to it rather than classified.
     */
    private var incoming: Incoming? = null
    /**
     * Message currently being chunked out; byteIndex is the offset of the next byte to send.
     */
    private var outgoing: Outgoing? = null
    private var connectionState: ConnectionState = ConnectionState.IDLE

    /**
     * Convenience constructor that builds the coroutine executer and the Bluetooth LE socket
     * itself, passing the same logger on to the socket.
     */
    constructor(context: Context, log: Logger) : this(log, CoroutineExecuter(), BluetoothLeSocket(context, log))

    companion object {
        private const val SOURCE_CONTEXT = "TransportProtocol"

        // Exact six-byte frames compared with contentEquals; the is* checks only look at size and
        // the second byte, so these full comparisons do the real validation.
        private val HANDSHAKE_REQUEST = intArrayOf(0x02, 0x01, 0x00, 0x03, 0x08, 0x03).toByteArray()
        private val THIRD_PARTY_DATA_ACK = intArrayOf(0x02, 0x02, 0x00, 0x04, 0x0A, 0x03).toByteArray()

        // Every log call adds its own fields with Map plus, which returns a new map and leaves
        // this base map with only the source context.
        private val DefaultAttributes: MutableMap<String, String> = mutableMapOf(LogFields.SOURCE_CONTEXT.key to SOURCE_CONTEXT)
    }

    init {
        // Routes every socket callback to this instance; closeUnexpectedly clears and restores it
        // around its own close.
        socket.delegate = this;
    }

    private enum class ConnectionState {
        /**
         * Idle state when the user is not attempting to establish a connection.
         */
        IDLE,

        /**
         * When attempting to open a connection.
         */
        CONNECTING,

        /**
         * When synchronizing connection.
         */
        SYNCING,

        /**
         * When attempting to perform a handshake.
         */
        HANDSHAKING,

        /**
         * When connection has been established and is open.
         */
        CONNECTED
    }

    override fun open(configuration: BLeSocketConfiguration) {
        log.d(
            "Opening connection in TransportProtocol layer", DefaultAttributes +
                    (LogFields.TRANSPORT_STATE.key to connectionState.toString())
        )

        // An open is only started from IDLE; any other state is logged and ignored, so calling
        // open twice does not reopen the socket.
        if (connectionState != ConnectionState.IDLE) {
            log.w(
                "Attempting to open a connection to keyless device",
                DefaultAttributes + (LogFields.TRANSPORT_STATE.key to connectionState.toString())
            )
            return
        }

        connectionState = ConnectionState.CONNECTING

        socket.open(configuration)
    }

    /**
     * Resets buffers and state before closing the socket; if the socket then reports
     * onSocketClose, that callback resets again and notifies the delegate.
     */
    override fun close() {
        log.d(
            "Closing connection in TransportProtocol layer", DefaultAttributes +
                    (LogFields.TRANSPORT_STATE.key to connectionState.toString())
        )

        incoming = null
        outgoing = null

        connectionState = ConnectionState.IDLE

        socket.close()
    }

    /**
     * Data object pertaining to outgoing messages.
     *
     * @property data The message bytes to be sent to the listening device.
     * @property byteIndex The byte index where this message was sent up to.
     */
    data class Outgoing(val data: ByteArray, val byteIndex: Int)

    /**
     * Transport protocol error definitions specific to [DefaultTransportProtocol] implementation.
     */
    sealed class DefaultTransportProtocolError : Error() {
        /**
         * Used both for a bad handshake request and for a bad third-party acknowledgement, in
         * every state that checks them.
         */
        data object InvalidHandshakeError : DefaultTransportProtocolError()
        data object NoOutgoingData : DefaultTransportProtocolError()
        /**
         * Reported when the socket has no MTU yet; the outgoing message is kept, so a later
         * onSocketSend can still resume it.
         */
        data object NullMtu : DefaultTransportProtocolError()
        /**
         * Reported through onProtocolFailToSend when a binary data response says the transmission
         * did not succeed.
         */
        data object BinaryDataAckFailed : DefaultTransportProtocolError()
        /**
         * Raised when reassembled data overruns its declared length or when an extended app data
         * frame fails parsing.
         */
        data object MalformedDataError : DefaultTransportProtocolError()
    }

    /**
     * Common shape for anything sendable; sendTransportMessage reads messageData once and chunks
     * those bytes.
     */
    private interface TransportMessage {
        val messageData: ByteArray
    }

    /**
     * Wraps the caller's bytes as an extended app data frame; delivery is only confirmed later,
     * when a successful binary data response reaches onProtocolSend.
     */
    override fun send(data: ByteArray) {
        log.d(
            "Sending data to device from TransportProtocol layer", DefaultAttributes +
                    (LogFields.TRANSPORT_STATE.key to connectionState.toString())
        )
        sendTransportMessage(ExtendedAppDataMessage(data))
    }

    private fun sendTransportMessage(transportMessage: TransportMessage) {
        log.v(
            "Send transport message",
            DefaultAttributes + (LogFields.TRANSPORT_STATE.key to connectionState.toString())
        )
        // Replaces any earlier outgoing message, so chunks of that message not yet sent are not
        // sent.
        this.outgoing = Outgoing(transportMessage.messageData, 0)
        // Pushes the first chunk right away on the calling thread; each further onSocketSend call
        // sends the next chunk.
        this.onSocketSend(socket)
    }

    override fun onSocketOpen(socket: Socket) {
        // Open notifications are only acted on while CONNECTING; a socket opening in any other
        // state is logged and left as is.
        if (connectionState != ConnectionState.CONNECTING) {
            log.w(
                "Socket opening while state is ${connectionState}", DefaultAttributes +
                        (LogFields.TRANSPORT_STATE.key to connectionState.toString())
            )
            return
        }

        connectionState = ConnectionState.SYNCING

        // Starts the repeating sync loop, which runs until data moves the state out of SYNCING.
        sendSyncMessage()
    }

    override fun onSocketClose(socket: Socket) {
        log.v(
            "Bluetooth socket closed", DefaultAttributes +
                    (LogFields.TRANSPORT_STATE.key to connectionState.toString())
        )
        // Socket closure resets everything whatever the current state, then notifies the delegate.
        connectionState = ConnectionState.IDLE
        incoming = null
        outgoing = null
        delegate?.onProtocolClose(this)
    }

    /**
     * Sends the next chunk of outgoing, or ends the message when no bytes remain. For 50 bytes
     * with an MTU of 20 the calls send bytes 0 to 19, 20 to 39 and 40 to 49, and the fourth call
     * finds nothing left.
     */
    override fun onSocketSend(socket: Socket) {
        val outgoing = outgoing
        if (outgoing == null) {
            log.w(
                "no outgoing data to send",
                DefaultAttributes + (LogFields.ERROR.key to DefaultTransportProtocolError.NoOutgoingData.errorName)
            )
            return
        }

        val mtu = this.socket.getMtu()
        if (mtu == null) {
            log.e(
                "MTU is null", DefaultAttributes +
                        mapOf(
                            LogFields.TRANSPORT_STATE.key to connectionState,
                            LogFields.ERROR.key to DefaultTransportProtocolError.NullMtu.errorName
                        ).mapValues { (_, value) -> value.toString() }
            )
            delegate?.onProtocolFailToSend(this, DefaultTransportProtocolError.NullMtu)
            return
        }

        val chunk = chunk(outgoing.data, outgoing.byteIndex, mtu)
        if (chunk == null) {
            // Clearing before handleSent means a stray extra onSocketSend only logs
            // NoOutgoingData.
            this.outgoing = null
            handleSent()
        } else {
            // Stores the advanced index before sending, so a send callback that runs during
            // sendData continues from the right offset.
            this.outgoing = Outgoing(outgoing.data, chunk.index)
            socket.sendData(chunk.data)
        }
    }

    /**
     * Packets are first merged into incoming, then the collected size is compared with the
     * declared length to drop, wait or dispatch.
     */
    override fun onSocketReceive(socket: Socket, dataReceived: ByteArray) {
        log.d(
            "TransportProtocol layer received data from Bluetooth socket", DefaultAttributes +
                    (LogFields.TRANSPORT_STATE.key to connectionState.toString())
        )

        // Line extended message segments together into a single packet of data.
        mapIncomingData(dataReceived)
        // Nothing is buffered when the first packet was not recognised, so it is dropped here.
        val incoming = incoming ?: return

        // An overrun discards the whole frame instead of trying to split it, and reports
        // MalformedDataError.
        if (incoming.data.size > incoming.dataLength) {
            log.e(
                "The data received (${incoming.data.size}) exceeds the expected (${incoming.dataLength}) " +
                        "length - malformed data (${incoming.data.toHex()})",
                DefaultAttributes + mapOf(
                    LogFields.TRANSPORT_STATE.key to connectionState.toString(),
                    LogFields.ERROR.key to DefaultTransportProtocolError.MalformedDataError.errorName
                )
            )
            this.incoming = null
            delegate?.onProtocolFailToReceive(this, DefaultTransportProtocolError.MalformedDataError)
        } else if (incoming.data.size != incoming.dataLength) {
            log.v(
                "expecting more data -- (${incoming.data.toHex()}) -- " +
                        "current count = (${incoming.data.size}), " +
                        "specified length = (${incoming.dataLength})",
                DefaultAttributes + mapOf(
                    LogFields.TRANSPORT_STATE.key to connectionState.toString()
                )
            )
        } else {
            // The buffer is cleared before dispatch so packets arriving during handling start a
            // new frame.
            this.incoming = null
            handleReceivedData(incoming.data)
        }
    }

    override fun onSocketClosedUnexpectedly(socket: Socket, error: Error) {
        log.e(
            "Bluetooth socket closed unexpectedly", DefaultAttributes +
                    mapOf(
                        LogFields.ERROR.key to error.errorName,
                        LogFields.TRANSPORT_STATE.key to connectionState.toString()
                    )
        )

        closeUnexpectedly(error)
    }

    override fun onSocketFailToSend(socket: Socket, error: Error) {
        log.e(
            "Bluetooth socket failed to send while in state $connectionState", DefaultAttributes +
                    mapOf(
                        LogFields.ERROR.key to error.errorName,
                        LogFields.TRANSPORT_STATE.key to connectionState.toString()
                    )
        )
        // Once CONNECTED, a send failure only drops the current message; before that it means the
        // connection setup failed and the link is torn down.
        when (connectionState) {
            ConnectionState.CONNECTED -> {
                outgoing = null
                delegate?.onProtocolFailToSend(this, error)
            }

            else -> closeUnexpectedly(error)
        }
    }

    override fun onSocketFailToReceive(socket: Socket, error: Error) {
        log.e(
            "Bluetooth socket failed to receive while in state $connectionState", DefaultAttributes +
                    mapOf(
                        LogFields.ERROR.key to error.errorName,
                        LogFields.TRANSPORT_STATE.key to connectionState.toString()
                    )
        )
        // Mirrors the send case: while CONNECTED only the partial frame is dropped, otherwise the
        // connection is closed.
        when (connectionState) {
            ConnectionState.CONNECTED -> {
                incoming = null
                delegate?.onProtocolFailToReceive(this, error)
            }

            else -> closeUnexpectedly(error)
        }
    }

    /**
     * Shared teardown for socket failures outside CONNECTED and for handshake or acknowledgement
     * frames that do not match.
     */
    private fun closeUnexpectedly(error: Error) {
        // State and buffers are reset and the socket is closed, without a second close
        // notification, before the delegate is notified, so the delegate can call open again
        // from its callback.
        connectionState = ConnectionState.IDLE
        incoming = null
        outgoing = null
        socket.delegate = null
        socket.close()
        socket.delegate = this
        delegate?.onProtocolClosedUnexpectedly(this, error)
    }

    private fun sendSyncMessage() {
        log.v(
            "Sending sync message while in state $connectionState",
            DefaultAttributes + (LogFields.TRANSPORT_STATE.key to connectionState.toString())
        )
        // The state check is what ends the loop; when the delayed call finds any state other than
        // SYNCING it sends nothing and schedules nothing.
        if (connectionState == ConnectionState.SYNCING) {
            sendTransportMessage(SyncMessage())
            // Reschedules itself with the executer, so sync messages repeat while the device has
            // not yet answered.
            executer.after(1) {
                sendSyncMessage()
            }
        }
    }

    /**
     * Only logs the end of a message's chunks; it does not notify the delegate.
     */
    private fun handleSent() {
        log.d(
            "Data sent callback",
            DefaultAttributes + (LogFields.TRANSPORT_STATE.key to connectionState.toString())
        )
    }

    /**
     * Handles data received while in the current [ConnectionState].
     *
     * If the [ConnectionState] is `SYNCING`, check if the data received matches the
     * predefined handshake request, if successful set the [ConnectionState] to
     * `HANDSHAKING` and send a handshake confirmation message, otherwise close connection
     * with an unexpected error.
     *
     * If the [ConnectionState] is `HANDSHAKING`, confirm if the data received matches the
     * predefined third-party ack, if successful set the [ConnectionState] to
     * `CONNECTED` and notify the delegate, otherwise close the connection with an unexpected error.
     *
     * If the [ConnectionState] is `CONNECTED`, verify the data received against the predefined
     * handshake request and third-party ack, handle binary data responses, and otherwise attempt to
     * parse the data into an extended app data message whose body is passed to the delegate.
     *
     * @param data Data received from the socket.
     */
    private fun handleReceivedData(data: ByteArray) {
        log.v(
            "Handling received data",
            DefaultAttributes + (LogFields.TRANSPORT_STATE.key to connectionState.toString())
        )
        // Data completed while IDLE or CONNECTING is ignored.
        when (connectionState) {
            ConnectionState.SYNCING -> {
                handleDataOnConnectionSync(data)
            }

            ConnectionState.HANDSHAKING -> {
                handleDataOnConnectionHandshake(data)
            }

            ConnectionState.CONNECTED -> {
                handleDataOnConnected(data)
            }

            else -> {}
        }
    }

    private fun handleDataOnConnected(data: ByteArray) {
        log.d(
            "Handling received data while connected",
            DefaultAttributes + (LogFields.TRANSPORT_STATE.key to connectionState.toString())
        )

        // Once connected, a matching handshake request is answered again with a confirmation,
        // without changing state.
        if (isHandshakeRequest(data)) {
            if (data.contentEquals(HANDSHAKE_REQUEST)) {
                sendTransportMessage(HandshakeConfirmationMessage())
            } else {
                log.e(
                    "Handshake request failed",
                    DefaultAttributes + mapOf(
                        LogFields.TRANSPORT_STATE.key to connectionState.toString(),
                        LogFields.ERROR.key to DefaultTransportProtocolError.InvalidHandshakeError.errorName
                    )
                )
                log.v("received data on handshake failure - (${data.toHex()})")
                closeUnexpectedly(DefaultTransportProtocolError.InvalidHandshakeError);
            }
        } else if (isThirdPartyDataAck(data)) {
            // A matching third-party acknowledgement while connected needs no action; only a
            // mismatch closes the link.
            if (!data.contentEquals(THIRD_PARTY_DATA_ACK)) {
                log.e(
                    "Third party data ack failed",
                    DefaultAttributes + mapOf(
                        LogFields.TRANSPORT_STATE.key to connectionState.toString(),
                        LogFields.ERROR.key to DefaultTransportProtocolError.InvalidHandshakeError.errorName
                    )
                )
                log.v("received data on third-party ack failure - (${data.toHex()})")
                closeUnexpectedly(DefaultTransportProtocolError.InvalidHandshakeError)
            }
        } else {
            // A null result falls through to app data parsing, false fails the last send and true
            // confirms it.
            when (BinaryDataResponse(data).isTransmissionSuccess) {
                null -> {
                    try {
                        // The parser throws IllegalArgumentException from its require checks,
                        // which the catch turns into MalformedDataError while keeping the
                        // connection open.
                        val message = IncomingExtendedAppDataMessage(data)
                        delegate?.onProtocolReceive(this, message.body)
                    } catch (exception: IllegalArgumentException) {
                        log.e(
                            "error parsing IncomingExtendedAppDataMessage  -- (${data.toHex()})",
                            DefaultAttributes + mapOf(
                                LogFields.TRANSPORT_STATE.key to connectionState.toString(),
                                LogFields.ERROR.key to DefaultTransportProtocolError.MalformedDataError.errorName
                            )
                        )
                        delegate?.onProtocolFailToReceive(
                            this,
                            DefaultTransportProtocolError.MalformedDataError
                        )
                    }
                }

                false -> {
                    log.e(
                        "Binary data ack failed",
                        DefaultAttributes + mapOf(
                            LogFields.TRANSPORT_STATE.key to connectionState.toString(),
                            LogFields.ERROR.key to DefaultTransportProtocolError.BinaryDataAckFailed.errorName
                        )
                    )
                    log.v("received data on binary data ack failure - (${data.toHex()})")
                    delegate?.onProtocolFailToSend(
                        this,
                        DefaultTransportProtocolError.BinaryDataAckFailed
                    )
                }

                true -> {
                    delegate?.onProtocolSend(this)
                }
            }
        }
    }

    /**
     * Only the exact acknowledgement completes the connection; any other complete frame in this
     * state closes it.
     */
    private fun handleDataOnConnectionHandshake(data: ByteArray) {
        log.d(
            "Handling connection handshake data", DefaultAttributes +
                    mapOf(LogFields.TRANSPORT_STATE.key to connectionState.toString())
        )

        if (data.contentEquals(THIRD_PARTY_DATA_ACK)) {
            // The state changes before the delegate is called, so the delegate can send from
            // onProtocolOpen.
            connectionState = ConnectionState.CONNECTED
            delegate?.onProtocolOpen(this)
        } else {
            log.e(
                "Third party data ack failed",
                DefaultAttributes + mapOf(
                    LogFields.TRANSPORT_STATE.key to connectionState.toString(),
                    LogFields.ERROR.key to DefaultTransportProtocolError.InvalidHandshakeError.errorName
                )
            )
            log.v("received data on third-party ack failure - (${data.toHex()})")
            closeUnexpectedly(DefaultTransportProtocolError.InvalidHandshakeError)
        }
    }

    /**
     * Only the exact handshake request moves sync forward; any other complete frame closes the
     * connection.
     */
    private fun handleDataOnConnectionSync(data: ByteArray) {
        log.d(
            "Handling connection sync data", DefaultAttributes +
                    mapOf(LogFields.TRANSPORT_STATE.key to connectionState.toString())
        )

        if (data.contentEquals(HANDSHAKE_REQUEST)) {
            // Setting HANDSHAKING first also stops the pending sync loop at its next run.
            connectionState = ConnectionState.HANDSHAKING
            sendTransportMessage(HandshakeConfirmationMessage())
        } else {
            log.e(
                "Handshake request failed",
                DefaultAttributes + mapOf(
                    LogFields.TRANSPORT_STATE.key to connectionState.toString(),
                    LogFields.ERROR.key to DefaultTransportProtocolError.InvalidHandshakeError.errorName
                )
            )
            log.v("received data on handshake failure - (${data.toHex()})")
            closeUnexpectedly(DefaultTransportProtocolError.InvalidHandshakeError)
        }
    }

    /**
     * Returns the bytes from startingIndex up to mtu long together with the next start index, or
     * null when nothing remains. With 50 bytes, index 40 and MTU 20, the length is min(10, 20) =
     * 10 and the next index is 50.
     */
    private fun chunk(data: ByteArray, startingIndex: Int, mtu: Int): Chunk? {

        val length = Math.min(data.count() - startingIndex, mtu)
        // Also catches a zero MTU or an index past the end, which end the message at once.
        if (length <= 0) {
            return null
        }
        val subdata = data.copyOfRange(startingIndex, startingIndex + length)
        return Chunk(subdata, startingIndex + length)
    }

    /**
     * Data object pertaining to incoming messages.
     *
     * @property data The message bytes that have been segmented by the socket MTU and will need
     * to be parsed appropriately.
     * @property dataLength The data length as specified from the data received.
     */
    data class Incoming(val data: ByteArray, val dataLength: Int)

    /**
     * index is the offset just past this chunk, where the next chunk starts.
     */
    private data class Chunk(val data: ByteArray, val index: Int)

    /**
     * Processes segmented data received from the socket based on the following transport protocol header format:
     * [transportProtocolStx, responseByte, lengthByte1, (lengthByte2), ...]
     *
     * @param data Data received from the socket.
     */
    private fun mapIncomingData(data: ByteArray) {
        log.d(
            "Mapping incoming data from device", DefaultAttributes +
                    mapOf(LogFields.TRANSPORT_STATE.key to connectionState.toString())
        )

        /**
         * A frame already in progress takes every new packet as a continuation, whatever its bytes
         * look like.
         */
        incoming?.let {
            // Appending any segmented data.
            incoming = Incoming(it.data + data, it.dataLength)
            return
        }

        when {
            isIncomingExtendedAppDataMessage(data) -> {
                log.d(
                    "Incoming data is ExtendedAppDataMessage",
                    DefaultAttributes + mapOf(LogFields.TRANSPORT_STATE.key to connectionState.toString())
                )
                // ExtendedAppDataMessage total msg: 0x02 (start of message), 0x24 (command),
                // 2-byte little-endian body length, message body, 2-byte checksum, 0x03 (end of message)
                val lengthByte2 = (data[3].toInt() and 0xFF).shl(8)
                val lengthByte1 = data[2].toInt() and 0xFF
                // The 7 covers start, command, two length bytes, two checksum bytes and end. For
                // length bytes 0x05 and 0x01 the body is 0x0105 = 261 bytes, so 268 bytes are
                // expected.
                incoming = Incoming(data, lengthByte1 + lengthByte2 + 7)
            }

            isHandshakeRequest(data) || isThirdPartyDataAck(data) -> {
                log.d(
                    "Incoming data is either HandshakeRequest or ThirdPartyDataAck",
                    DefaultAttributes + mapOf(LogFields.TRANSPORT_STATE.key to connectionState.toString())
                )
                // Handshake requests and acknowledgements are fixed six-byte frames.
                incoming = Incoming(data, 6)
            }

            isBinaryDataResponse(data) -> {
                log.d(
                    "Incoming data is BinaryDataResponse",
                    DefaultAttributes + mapOf(LogFields.TRANSPORT_STATE.key to connectionState.toString())
                )
                // Binary data responses also have a fixed size, taken from BinaryDataResponse.
                incoming = Incoming(data, BinaryDataResponse.DATA_SIZE)
            }

            else -> {
                // Nothing is buffered for unrecognised data, so onSocketReceive drops it after
                // this warning.
                log.w(
                    "Unknown incoming data -- (${data.toHex()})",
                    DefaultAttributes + mapOf(
                        LogFields.TRANSPORT_STATE.key to connectionState.toString(),
                        LogFields.ERROR.key to DefaultTransportProtocolError.MalformedDataError.errorName
                    )
                )
            }
        }
    }

    /**
     * Matches any six-byte frame with 0x02 second; the exact bytes are checked against
     * THIRD_PARTY_DATA_ACK later.
     */
    private fun isThirdPartyDataAck(dataReceived: ByteArray): Boolean {
        return dataReceived.count() == 6 && dataReceived[1] == 0x02.toByte()
    }

    /**
     * Matches any six-byte frame with 0x01 second; the exact bytes are checked against
     * HANDSHAKE_REQUEST later.
     */
    private fun isHandshakeRequest(dataReceived: ByteArray): Boolean {
        return dataReceived.count() == 6 && dataReceived[1] == 0x01.toByte()
    }

    /**
     * Seven bytes is the smallest frame, one with an empty body; the body length is read
     * afterwards from bytes 2 and 3.
     */
    private fun isIncomingExtendedAppDataMessage(dataReceived: ByteArray): Boolean {
        return dataReceived.count() >= 7 && dataReceived[1] == 0x24.toByte()
    }

    /**
     * Checked last in mapIncomingData, so a frame that also matches an earlier test is never
     * treated as a binary data response.
     */
    private fun isBinaryDataResponse(dataReceived: ByteArray): Boolean {
        return dataReceived.count() == BinaryDataResponse.DATA_SIZE && dataReceived[1] == BinaryDataResponse.MESSAGE_TYPE
    }

    /**
     * A single bare byte with no start byte, length or checksum, unlike every AddonMessage.
     */
    private class SyncMessage : TransportMessage {
        override val messageData: ByteArray
            get() = byteArrayOf(0x55)
    }

    /**
     * Uses a two-byte little-endian length. A 300-byte body gets length bytes 0x2C then 0x01 (300
     * = 0x012C), giving a 307-byte frame.
     */
    private class ExtendedAppDataMessage(body: ByteArray) : AddonMessage(0x88.toByte(), body, true)

    /**
     * Uses a one-byte length for its four-byte body, giving 0x02, 0x81, 0x04, the four body bytes,
     * two checksum bytes and 0x03, ten bytes in all.
     */
    private class HandshakeConfirmationMessage : AddonMessage(
        0x81.toByte(), DEVICE_ID + FLAGS, false
    ) {
        companion object {
            val DEVICE_ID = byteArrayOf(0x5F, 0x10)
            val FLAGS = byteArrayOf(0x01, 0x00)
        }
    }

    /**
     * Frames a typed body as start byte, type, length, body, checksum and end byte, with one or
     * two length bytes.
     */
    private open class AddonMessage(
        val messageType: Byte,
        val body: ByteArray,
        val isExtendedBodyLength: Boolean
    ) : TransportMessage {

        val stx: Byte = 0x02
        val etx: Byte = 0x03

        /**
         * Two running sums kept to a byte each, with c1 summing the successive c0 values. For 0x02
         * then 0x24, c0 becomes 0x02 then 0x26, and c1 becomes 0x02 then 0x28.
         */
        private fun checksum(bytes: ByteArray): ByteArray {
            var c0: Byte = 0x00
            var c1: Byte = 0x00

            for (b in bytes) {
                c0 = (c0 + b).toByte()
                c1 = (c1 + c0).toByte()
            }
            return byteArrayOf(c0, c1)
        }

        /**
         * Rebuilt on every read; sendTransportMessage reads it once per message.
         */
        override val messageData: ByteArray
            get() {
                var bytes = byteArrayOf(stx, messageType)
                // Low byte of the body size goes first, matching the little-endian length read in
                // mapIncomingData.
                bytes += (body.size and 0xFF).toByte()
                if (isExtendedBodyLength) {
                    // Only frames with extended length get the high byte, so for the others the
                    // length field holds only the low byte.
                    bytes += (body.size shr 8 and 0xFF).toByte()
                }
                bytes += body
                // The checksum covers every byte before it, from the start byte through the body.
                bytes += checksum(bytes)
                bytes += etx
                return bytes
            }
    }

    /**
     * Class response representation of the extended app data message response data.
     */
    private class IncomingExtendedAppDataMessage(bytes: ByteArray) {
        /**
         * Only the payload between the four header bytes and the three trailing bytes is kept.
         */
        val body: ByteArray

        init {
            require(bytes.size >= 7)
            require(bytes[0] == 0x02.toByte())
            require(bytes[1] == 0x24.toByte())
            require(bytes.last() == 0x03.toByte())

            // Little-endian length from bytes 2 and 3; bytes 0x05 then 0x01 give 261, and require
            // then insists on 268 bytes in total.
            val length = ((bytes[3].toInt() and 0xFF) shl 8) + (bytes[2].toInt() and 0xFF)
            require((length + 7) == bytes.size)

            // Everything before the two checksum bytes and the end byte, which is the range the
            // sender's checksum covered.
            val sub = bytes.sliceArray(0 until bytes.size - 3)
            val checksum = sub.checksum()

            // The two bytes just before the end byte.
            val checksumReceived = bytes.sliceArray((bytes.size - 3)..(bytes.size - 2))
            require(checksumReceived.contentEquals(checksum))

            // From index 4 to size minus 4 inclusive, which is size minus 7 bytes; an empty body
            // gives an empty array.
            body = bytes.sliceArray(4..(bytes.size - 4))
        }

        companion object {
            /**
             * Same running-sum algorithm as AddonMessage.checksum, so a frame built by that class
             * passes this check.
             */
            private fun ByteArray.checksum(): ByteArray {
                var c0: Byte = 0x00
                var c1: Byte = 0x00

                for (b in this) {
                    c0 = (c0 + b).toByte()
                    c1 = (c1 + c0).toByte()
                }
                return byteArrayOf(c0, c1)
            }
        }
    }
}
