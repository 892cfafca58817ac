package com.selralin.keyless

import android.content.Context
import com.selralin.keyless.command.CommandProtocol
import com.selralin.keyless.command.CommandProtocolDelegate
import com.selralin.keyless.command.DefaultCommandProtocol
import com.selralin.keyless.logging.DefaultLoggerFactory
import com.selralin.keyless.logging.InternalLogger
import com.selralin.keyless.logging.LogFields
import com.selralin.keyless.logging.LogType
import com.selralin.keyless.logging.Logger
import com.selralin.keyless.logging.NoopLogger
import com.selralin.keyless.utils.TimeUtils
import com.google.protobuf.InvalidProtocolBufferException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The main class for communicating with the keyless device.
 *
 * ### Typical usage
 * ```kotlin
 * val client = KeylessClient.getInstance(context)
 * val keylessToken = "eyJhb...223"
 *
 * when {
 *     clientState.value.isConnected -> {
 *         client.disconnect()
 *     }
 *     else -> {
 *         client.delegate = clientDelegate
 *         client.connect(keylessToken)
 *     }
 * }
 *
 * if (client.isConnected) {
 *      client.execute(operations, keylessToken)
 * }
 * ```
 *
 * After creating an instance the delegate should be set and the connect method called, passing in a valid keyless token to connect to a keyless device.
 *
 * The execute method will be used to send operations to the keyless device, this can only be used if the client is connected.
 *
 * When disconnecting the disconnect method should be called.
 */
public class KeylessClient private constructor() : CommandProtocolDelegate {
    private lateinit var log: InternalLogger
    private lateinit var keylessTokenTransformer: TokenTransformer
    private lateinit var deviceCommandTransformer: DeviceCommandTransformer
    private lateinit var deviceToAppMessageTransformer: DeviceToAppMessageTransformer
    private lateinit var commandProtocol: CommandProtocol
    private var outgoingMessage: ClientMessage? = null
    private var clientMessageStrategy: MessageStrategy? = null
    private var connectionStartedTime: Long? = null
    private var executeStartedTime: Long? = null

    /**
     * Flag indicating if the client is connected to the keyless device.
     */
    public var isConnected: Boolean = false
        private set

    /**
     * Delegate to receive notifications about state changes and operation results.
     * This is required to respond to connection changes and operation results.
     */
    public var delegate: KeylessClientDelegate? = null

    /**
     * Constructs a KeylessClient using default implementations for token transformation,
     * command transformation, and message transformation.
     *
     * **Lifecycle Management:** While this constructor is available for backward compatibility,
     * it creates a new instance that is not managed by the singleton lifecycle. For proper
     * lifecycle management and resource sharing, use [getInstance] instead.
     *
     * @param context Context for system interactions. Its applicationContext is used
     *                to create the logger.
     * @param log Logger to use. Defaults to NoopLogger which discards all log output.
     *
     * @see getInstance
     */
    @Deprecated(
        message = "This constructor will be made private",
        replaceWith = ReplaceWith("KeylessClient.getInstance(applicationContext)")
    )
    public constructor(
        context: Context,
        log: Logger = NoopLogger()
    ) : this() {
        // Always use application context to prevent memory leaks
        val applicationContext = context.applicationContext

        // The logger wraps the caller's Logger; it must exist before the host application
        // attribute is set.
        this.log = DefaultLoggerFactory.createLogger(applicationContext, log)
        this.log.initialize()
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        this.log.setLogAttribute(
            LogFields.HOST_APPLICATION,
            packageInfo.packageInfoAsString(),
        )
        keylessTokenTransformer = DefaultKeylessTokenTransformer()
        deviceCommandTransformer = ProtobufDeviceCommandTransformer(this.log)
        deviceToAppMessageTransformer = ProtobufDeviceToAppMessageTransformer()
        // The protocol receives the original context, not applicationContext.
        commandProtocol = DefaultCommandProtocol(context, this.log)
        commandProtocol.delegate = this
    }

    internal constructor(
        log: InternalLogger,
        keylessTokenTransformer: TokenTransformer,
        deviceCommandTransformer: DeviceCommandTransformer,
        deviceToAppMessageTransformer: DeviceToAppMessageTransformer,
        commandProtocol: CommandProtocol
    ) : this() {
        this.log = log
        this.keylessTokenTransformer = keylessTokenTransformer
        this.deviceCommandTransformer = deviceCommandTransformer
        this.deviceToAppMessageTransformer = deviceToAppMessageTransformer
        // The delegate is set on the supplied protocol before it is stored, matching the public
        // constructor's setup.
        commandProtocol.delegate = this
        this.commandProtocol = commandProtocol
    }

    public companion object {
        @Volatile
        private var instance: KeylessClient? = null

        /**
         * SOURCE_CONTEXT to be added as a default attribute to each log entry.
         */
        private const val SOURCE_CONTEXT = "KeylessClient"

        /**
         * Map of log attributes to be added to each log entry.
         */
        private val DefaultAttributes: MutableMap<String, String> = mutableMapOf(
            LogFields.SOURCE_CONTEXT.key to SOURCE_CONTEXT
        )

        /**
         * Gets or creates the singleton instance of KeylessClient.
         *
         * @param context Application context for system interactions
         * @param logger Logger to use
         * @return KeylessClient instance
         */
        @JvmStatic
        public fun getInstance(context: Context, logger: Logger = NoopLogger()): KeylessClient = instance ?: synchronized(this) {
            // Second null check under the lock, so two threads racing past the first check build
            // only one client. Only the first call's logger is used; later loggers are ignored.
            instance ?: KeylessClient(context.applicationContext, logger).also { instance = it }
        }

        /**
         * Resets the singleton instance, creating a new one for the next getInstance call.
         */
        @JvmStatic
        public fun resetInstance() {
            // Only drops the reference; the old client is not disconnected, and callers still
            // holding it keep a live protocol.
            instance = null
        }
    }

    /**
     * Returns a canned client error from the library to signal an operation has failed.
     *
     * These are internal to the library.
     */
    public sealed class DefaultKeylessClientError : Error() {
        /**
         * Indicates the client was already connected when the connect method was called.
         */
        public data object ClientAlreadyConnected : DefaultKeylessClientError()

        /**
         * Indicates the message received from the keyless device could not be
         * transformed.
         */
        public data object ClientCommandFailedError : DefaultKeylessClientError()

        /**
         * Indicates a keyless token passed into the connect method is invalid.
         */
        public data object ClientInvalidKeylessToken : DefaultKeylessClientError()

        /**
         * Indicates the client has not yet connected to a keyless device
         * before commands are sent.
         */
        public data object ClientNotConnected : DefaultKeylessClientError()
    }

    /**
     * Connects the mobile device to the keyless device.
     * Calling the connect method will call the delegate with the [KeylessClientDelegate.onClientConnect] method.
     *
     * @param keylessToken Keyless token used to connect to the keyless device.
     * @throws DefaultKeylessClientError.ClientAlreadyConnected if a connection to the keyless device is already active (client is already connected).
     * @throws DefaultKeylessClientError.ClientInvalidKeylessToken if the keyless token transform fails.
     * @throws Exception if a different or unknown error occurs.
     */
    public fun connect(keylessToken: String) {
        if (isConnected) {
            log.e(
                "A successful connection to the keyless device is active",
                DefaultAttributes + (LogFields.ERROR.key to DefaultKeylessClientError.ClientAlreadyConnected.errorName)
            )

            throw DefaultKeylessClientError.ClientAlreadyConnected
        }
        // Marks the logger as disconnected while a new connection attempt is made; onProtocolOpen
        // sets it back to true.
        log.updateConnectionState(false)
        // Runs before any state change except the connection-state flag, so an invalid token
        // throws without opening the protocol or touching timers.
        val keylessTokenInfo = getKeylessTokenInfo(keylessToken)

        val configuration = BLeSocketConfiguration(
            serviceID = keylessTokenInfo.bleServiceUUID,
        )

        captureKeylessTokenInfo(keylessTokenInfo)

        // A fresh context id groups the log entries of this connect attempt.
        log.setNewContextId()
        log.i(
            "Connecting to keyless device",
            DefaultAttributes,
        )

        connectionStartedTime = TimeUtils.currentTimeMillis()

        // isConnected stays false here; it becomes true only when the protocol reports
        // onProtocolOpen, so execute throws ClientNotConnected until then.
        commandProtocol.open(configuration)
    }

    private fun getKeylessTokenInfo(keylessToken: String): KeylessTokenInfo {
        val keylessTokenInfo: KeylessTokenInfo
        try {
            keylessTokenInfo = keylessTokenTransformer.transform(keylessToken)
        } catch (e: Exception) {
            // Token parsing failures are reported as an invalid keyless token
            if (e is IllegalArgumentException || e is InvalidProtocolBufferException) {
                log.e(
                    "Failed to transform keyless token",
                    DefaultAttributes + (LogFields.ERROR.key to DefaultKeylessClientError.ClientInvalidKeylessToken.errorName),
                )

                throw DefaultKeylessClientError.ClientInvalidKeylessToken
            }

            log.e(
                "Failed to transform keyless token",
                DefaultAttributes + (LogFields.ERROR.key to e.localizedMessage),
            )

            throw e
        }
        return keylessTokenInfo
    }

    /**
     * Sends operations to be processed by the keyless device.
     *
     * If true is returned from the [KeylessClientDelegate.onClientExecuteResult] method they
     * were successfully executed.  If false is returned then there was a failure during execution.
     * An error will also be returned, describing the approved command error code or
     * the keyless protocol error.
     *
     * Note: if [KeylessClientDelegate.onClientExecuteResult] contains no error in the parameters, then all commands were executed successfully
     *
     * @param operations The operations to be executed on the keyless device.
     * @param keylessToken Keyless token used to send operations to the keyless device.
     * @throws DefaultKeylessClientError.ClientNotConnected if there is no connection to the keyless device (client is not connected).
     * @throws DefaultKeylessClientError.ClientInvalidKeylessToken if the keyless token transform fails.
     * @throws Exception if a different or unknown error occurs.
     */
    public fun execute(operations: Set<Operation>, keylessToken: String) {
        if (!isConnected) {
            log.e(
                "No active connection to keyless device",
                DefaultAttributes + (LogFields.ERROR.key to DefaultKeylessClientError.ClientNotConnected.errorName)
            )

            throw DefaultKeylessClientError.ClientNotConnected
        }

        val keylessTokenInfo = getKeylessTokenInfo(keylessToken)
        // The strategy is replaced before the command is built, so if transform throws, the
        // previous strategy is gone but outgoingMessage is unchanged.
        clientMessageStrategy = OperationMessageStrategy(this, operations)
        val commandData = deviceCommandTransformer.transform(operations)

        val clientMessage = ClientMessage(commandData, keylessTokenInfo)
        outgoingMessage = clientMessage

        captureKeylessTokenInfo(keylessTokenInfo)

        // Each execute gets its own context id, removed again when its reply or error is handled.
        log.setNewContextId()
        log.i(
            "Sending operations to keyless device",
            DefaultAttributes + mutableMapOf(LogFields.KEYLESS_OPERATIONS.key to operations)
        )

        // Measured with System.currentTimeMillis, but logTimeToExecute subtracts it from
        // TimeUtils.currentTimeMillis; both must read the same clock for the duration to be
        // meaningful.
        executeStartedTime = System.currentTimeMillis()

        commandProtocol.send(clientMessage)
    }

    private fun captureKeylessTokenInfo(keylessTokenInfo: KeylessTokenInfo) {
        // A missing key is passed on as an empty string. The claims are parsed from the same
        // possibly null key, and a failed parse just skips the federation attribute.
        log.setLogIngestionAuthKey(keylessTokenInfo.logIngestionServiceKey ?: "")
        KeylessJwtDecoder.extractClaims(keylessTokenInfo.logIngestionServiceKey).getOrNull()?.federation?.let { federation ->
            log.setLogAttribute(LogFields.FEDERATION, federation)
        }
        val virtualKeyInfo = keylessTokenTransformer.getVirtualKeyInfo(keylessTokenInfo)
        log.setLogAttribute(LogFields.DEVICE_SERIAL_NUMBER, virtualKeyInfo.deviceSerialNumber)
        log.setLogAttribute(LogFields.VIRTUAL_KEY_ID, virtualKeyInfo.virtualKeyId)
    }

    /**
     * Disconnects from the keyless device.
     */
    public fun disconnect() {
        log.setNewContextId()
        outgoingMessage = null
        // Cleared locally before close, so the client reads as disconnected even if the protocol
        // later reports onProtocolClose or an error.
        isConnected = false
        connectionStartedTime = null
        executeStartedTime = null

        log.i(
            "Closing connection to keyless device",
            DefaultAttributes,
        )

        commandProtocol.close()
    }

    /**
     * Flushes all pending logs immediately.
     *
     * This is useful when you need to ensure logs are sent immediately, for example:
     * - Before the app goes to background
     * - When the user explicitly wants to upload logs
     * - Before disconnecting from the keyless device
     *
     * @return a successful Result if the flush completed, a failed Result if there was an error.
     * This method suspends until the flush operation completes or fails.
     */
    public suspend fun flushLogs(): Result<String> = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher; the logger's own failure detail is replaced by a fixed "flush
        // failed" exception.
        log.flush().let {
            if (it.isSuccess) {
                Result.success("flush completed successfully")
            } else {
                Result.failure(Exception("flush failed"))
            }
        }
    }

    // CommandProtocolDelegate methods
    override fun onProtocolOpen(protocol: CommandProtocol) {
        // A new session id is set per successful open; the close paths remove it again, so session
        // ids never span two connections.
        log.setNewSessionId()
        log.updateConnectionState(true)

        logTimeToConnect()

        log.i(
            "Successful connection established with keyless device",
            DefaultAttributes
        )

        // Set after logging and just before the delegate call, so the delegate sees isConnected
        // true when onClientConnect runs.
        isConnected = true
        delegate?.onClientConnect(this)
    }

    override fun onProtocolClose(protocol: CommandProtocol) {
        log.updateConnectionState(false)

        log.i(
            "Connection terminated successfully with keyless device",
            DefaultAttributes
        )

        // Context and session ids are removed after the termination message, so that last entry
        // still carries them.
        log.removeLogAttribute(LogFields.CONTEXT_ID)

        log.removeLogAttribute(LogFields.SESSION_ID)

        isConnected = false
        outgoingMessage = null
        delegate?.onClientDisconnect(this)
    }

    override fun onProtocol(protocol: CommandProtocol, dataReceived: ByteArray) {
        log.i(
            "Data received from keyless device",
            DefaultAttributes
        )

        // Data that arrives with no execute in flight is logged and dropped, so the strategy never
        // sees it. Clearing outgoingMessage first means a second reply to one execute is also
        // ignored.
        if (outgoingMessage == null) {
            return
        }

        outgoingMessage = null

        logTimeToExecute()

        handleDeviceToAppMessage(dataReceived)
    }

    override fun onProtocol(protocol: CommandProtocol, error: Error) {
        log.e(
            "A protocol error has occurred",
            DefaultAttributes + (LogFields.ERROR.key to error.errorName)
        )

        // An error outside an execute (no outgoing message) is only logged; the strategy is
        // notified only while a message is pending, and at most once, since the message is cleared
        // first.
        if (outgoingMessage != null) {
            outgoingMessage = null
            logTimeToExecute()
            log.removeLogAttribute(LogFields.CONTEXT_ID)
            clientMessageStrategy?.onFailure(error)
        }
    }

    override fun onProtocolClosedUnexpectedly(protocol: CommandProtocol, error: Error) {
        log.updateConnectionState(false)

        log.e(
            "Connection closed unexpectedly with error",
            DefaultAttributes + (LogFields.ERROR.key to error.errorName)
        )

        log.removeLogAttribute(LogFields.CONTEXT_ID)

        log.removeLogAttribute(LogFields.SESSION_ID)

        isConnected = false
        // Any pending execute is abandoned here without notifying the strategy; only the
        // disconnect delegate is called.
        outgoingMessage = null
        delegate?.onClientDisconnectedUnexpectedly(this, error)
    }

    private fun handleDeviceToAppMessage(dataReceived: ByteArray) {
        log.d(
            "Handle device to app message",
            DefaultAttributes
        )
        val deviceToAppMessage: DeviceToAppMessage
        try {
            deviceToAppMessage = deviceToAppMessageTransformer.transform(dataReceived)
        } catch (e: Exception) {
            log.e(
                "Failed to transform device to app message",
                DefaultAttributes + (LogFields.ERROR.key to e.localizedMessage)
            )

            // A reply that cannot be decoded is reported as ClientCommandFailedError rather than
            // the decoder's own exception.
            clientMessageStrategy?.onFailure(DefaultKeylessClientError.ClientCommandFailedError)
            return
        }

        if (deviceToAppMessage.success) {
            clientMessageStrategy?.onSuccess()
        } else {
            log.e(
                "Failed to execute operations. StatusDataError: ${deviceToAppMessage.error.errorList}",
                DefaultAttributes + (LogFields.ERROR.key to deviceToAppMessage.error.toString())
            )
            clientMessageStrategy?.onFailure(deviceToAppMessage.error)
        }

        // Reached on success and device-reported failure, but not on a decode failure, which
        // returns early after removing nothing.
        log.removeLogAttribute(LogFields.CONTEXT_ID)
    }

    private fun logTimeToConnect() {
        // Null when no connect is timed (e.g. after disconnect), so no statistic is logged; reset
        // afterwards so a reopen is not timed twice.
        connectionStartedTime?.let {
            val duration = TimeUtils.currentTimeMillis() - it

            log.i(
                "Time to connect: $duration milliseconds",
                DefaultAttributes + mutableMapOf(
                    LogFields.TIME_TO_CONNECT_MS.key to "${duration}ms",
                    LogFields.LOG_TYPE.key to LogType.Statistic,
                ),
            )
        }
        // Cleared even when nothing was logged, making the statistic one-shot per connect call.
        connectionStartedTime = null
    }

    private fun logTimeToExecute() {
        executeStartedTime?.let {
            val duration = TimeUtils.currentTimeMillis() - it

            log.i(
                "Time to execute: $duration milliseconds",
                DefaultAttributes + mutableMapOf(
                    LogFields.TIME_TO_EXECUTE_MS.key to "${duration}ms",
                    LogFields.LOG_TYPE.key to LogType.Statistic,
                ),
            )
        }
        // Cleared so a late reply or error after the first one cannot log a second execute
        // duration.
        executeStartedTime = null
    }
}
