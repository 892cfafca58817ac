/*
 * Wraps a KeylessClient in a state machine with the states Idle, Connecting, Connected, Executing
 * and Disconnecting, and uses it to decide whether each connect, disconnect or execute request may
 * go ahead. An accepted request stores its callback, moves the state and then calls the client.
 * The client answers later through the delegate methods, which set the next state and fire the
 * stored callback once, with null on success or with the error. A listener set through
 * setStateChangeListener sees every state change. Calling execute while Idle first runs connect
 * and then executes the operations.
 */
package com.selralin.keyless.manager

import android.content.Context
import com.selralin.keyless.DefaultKeylessTokenTransformer
import com.selralin.keyless.Error
import com.selralin.keyless.KeylessClient
import com.selralin.keyless.KeylessClientDelegate
import com.selralin.keyless.Operation
import com.selralin.keyless.ProtobufDeviceCommandTransformer
import com.selralin.keyless.ProtobufDeviceToAppMessageTransformer
import com.selralin.keyless.command.DefaultCommandProtocol
import com.selralin.keyless.errorName
import com.selralin.keyless.logging.InternalLogger
import com.selralin.keyless.logging.LogFields

/**
 * The default client is built from the given context and logger, and its delegate is pointed at
 * this manager in init.
 */
class ConnectionManager(
        appContext: Context,
        private val log: InternalLogger,
        keylessToken: String,
        private val keylessClient: KeylessClient =
                KeylessClient(
                        log = log,
                        keylessTokenTransformer = DefaultKeylessTokenTransformer(),
                        deviceCommandTransformer = ProtobufDeviceCommandTransformer(log),
                        deviceToAppMessageTransformer = ProtobufDeviceToAppMessageTransformer(),
                        commandProtocol = DefaultCommandProtocol(appContext, log))
) : KeylessClientDelegate {

    companion object {
        private const val SOURCE_CONTEXT = "ConnectionManager"
        /**
         * Each log call adds to this map with `+`, which builds a new map, so the shared entries
         * stay unchanged.
         */
        private val DefaultAttributes = mutableMapOf(LogFields.SOURCE_CONTEXT.key to SOURCE_CONTEXT)
    }

    /**
     * Volatile, so the state checks in connect, disconnect and execute read the latest value
     * written by any thread.
     */
    @Volatile private var state: State = State.Idle

    /**
     * Read on every connect and execute, so a new value applies to the next request.
     */
    var keylessToken = keylessToken
    private var isConnected = false

    /**
     * Reads the client's own flag, not this manager's state.
     */
    fun isConnected(): Boolean {
        return keylessClient.isConnected
    }

    private var connectionStateListener: ((State) -> Unit)? = null
    private fun setState(value: State) {
        state = value
        // The listener runs on the thread that changed the state, inside updateState's lock.
        connectionStateListener?.invoke(state)
    }

    /**
     * Holds one pending callback at a time. An accepted request overwrites it, and invokeCallback
     * clears it so it fires at most once.
     */
    private var connectionManagerCallback: ((Error?) -> Unit)? = null

    fun setStateChangeListener(callback: ((State) -> Unit)?) {
        log.d(
                "Setting connection state change listener",
                attributes =
                        DefaultAttributes +
                                Pair(LogFields.CONNECTION_MANAGER_STATE.key, state.getName()))
        connectionStateListener = callback
        // A new listener is called right away with the current state. Passing null removes the
        // listener.
        callback?.invoke(state)
    }

    init {
        keylessClient.delegate = this
    }

    fun connect(callback: ((Error?) -> Unit)?) {
        log.d(
                "Initiating a connection",
                attributes =
                        DefaultAttributes +
                                Pair(LogFields.CONNECTION_MANAGER_STATE.key, state.getName()))
        try {
            // A rejected request only receives its error and leaves the stored callback and the
            // state untouched.
            when (state) {
                State.Idle -> {
                    // The callback and state are set before the client call, so a delegate reply
                    // that arrives straight away finds them in place.
                    setCallbackAndState(callback, State.Connecting)
                    keylessClient.connect(keylessToken)
                }
                State.Connecting,
                State.Disconnecting -> {
                    callback?.invoke(KeylessManagerError.ManagerNotReadyToConnect)
                }
                State.Connected,
                State.Executing -> {
                    callback?.invoke(KeylessManagerError.ManagerAlreadyConnected)
                }
            }
        } catch (e: Error) {
            logErrorAndResetCallback("Connection initiation failed", e)
        }
    }

    fun disconnect(callback: ((Error?) -> Unit)?) {
        log.d(
                "Initiating disconnect from Keyless device",
                attributes =
                        DefaultAttributes +
                                Pair(LogFields.CONNECTION_MANAGER_STATE.key, state.getName()))
        // The else branch covers Connecting, Connected and Executing.
        when (state) {
            State.Idle -> {
                callback?.invoke(KeylessManagerError.ManagerAlreadyDisconnected)
            }
            State.Disconnecting -> {
                callback?.invoke(KeylessManagerError.ManagerNotReadyToDisconnect)
            }
            else -> {
                // The callback of a running connect or execute gets ManagerProcessingDisconnect
                // before it is replaced, so its caller is not left waiting.
                connectionManagerCallback?.invoke(KeylessManagerError.ManagerProcessingDisconnect)
                setCallbackAndState(callback, State.Disconnecting)
                keylessClient.disconnect()
            }
        }
    }

    fun execute(operations: Set<Operation>, callback: ((Error?) -> Unit)?) {
        log.d(
                "Executing operations",
                attributes =
                        DefaultAttributes +
                                Pair(LogFields.CONNECTION_MANAGER_STATE.key, state.getName()))
        when (state) {
            State.Connected -> {
                executeCommand(operations, callback)
            }
            State.Executing -> {
                callback?.invoke(KeylessManagerError.ManagerAlreadyExecuting)
            }
            State.Idle -> {
                // Connect first, then run the operations once the connection is up
                connect { error ->
                    if (error == null) {
                        // At this point onClientConnect has already set the state to Connected.
                        executeCommand(operations, callback)
                    } else {
                        log.e(
                                "Error on connect",
                                attributes =
                                        DefaultAttributes + Pair(LogFields.ERROR.key, error.errorName))
                        // The state goes back to Idle before the error reaches the caller.
                        updateState(State.Idle)
                        callback?.invoke(error)
                    }
                }
            }
            else -> {
                // Reached for Connecting and Disconnecting.
                callback?.invoke(KeylessManagerError.ManagerNotReadyToExecute)
            }
        }
    }

    private fun executeCommand(operations: Set<Operation>, callback: ((Error?) -> Unit)?) {
        try {
            // The state becomes Executing before the client call, for the same reason as in
            // connect.
            setCallbackAndState(callback, State.Executing)
            keylessClient.execute(operations, keylessToken)
        } catch (e: Error) {
            // When the client throws, the state falls back to Connected if the link is still up,
            // otherwise to Idle, and then the stored callback gets the error.
            if (keylessClient.isConnected) {
                updateState(State.Connected)
            } else {
                updateState(State.Idle)
            }
            logErrorAndResetCallback("Failure on executing command", e)
        }
    }

    override fun onClientConnect(client: KeylessClient) {
        // The state is updated before the callback runs, so the callback already sees Connected.
        updateState(State.Connected)
        log.d(
                "Connection established with Keyless device",
                attributes =
                        DefaultAttributes +
                                Pair(LogFields.CONNECTION_MANAGER_STATE.key, state.getName()))
        invokeCallback(null)
    }

    override fun onClientDisconnect(client: KeylessClient) {
        updateState(State.Idle)
        log.d(
                "Successfully disconnected from the Keyless device",
                attributes =
                        DefaultAttributes +
                                Pair(LogFields.CONNECTION_MANAGER_STATE.key, state.getName()))
        invokeCallback(null)
    }

    override fun onClientDisconnectedUnexpectedly(client: KeylessClient, error: Error) {
        // The pending callback, if any, receives the error that closed the connection.
        updateState(State.Idle)
        logErrorAndResetCallback("Connection to Keyless device closed unexpectedly", error)
    }

    override fun onClientOperationsSucceed() {
        updateState(State.Connected)
        log.d(
                "Invoked operations successfully executed by Keyless device",
                attributes =
                        DefaultAttributes +
                                Pair(LogFields.CONNECTION_MANAGER_STATE.key, state.getName()))
        invokeCallback(null)
    }

    override fun onClientOperationsFailed(operations: Set<Operation>, error: Error) {
        // A failed operation keeps the connection, so the state returns to Connected and not to
        // Idle.
        updateState(State.Connected)
        logErrorAndResetCallback("Invoked operations failed to execute on Keyless device", error)
    }

    suspend fun flushLogs(): Result<String> {
        return keylessClient.flushLogs()
    }

    private fun setCallbackAndState(callback: ((Error?) -> Unit)?, newState: State) {
        connectionManagerCallback = callback
        updateState(newState)
    }

    private fun updateState(newState: State) {
        // Locks on this manager, so a state write and its listener call are not interleaved with
        // another update.
        synchronized(this) { setState(newState) }
    }

    private fun invokeCallback(error: Error?) {
        // The callback is copied and cleared before it runs. A callback that starts another
        // request, such as the chained execute, can then store its own callback without it being
        // wiped.
        val callback = connectionManagerCallback
        if (callback != null) {
            connectionManagerCallback = null
            callback.invoke(error)
        }
    }

    private fun logErrorAndResetCallback(logMessage: String, error: Error) {
        log.e(
                message = logMessage,
                attributes =
                        DefaultAttributes +
                                Pair(LogFields.CONNECTION_MANAGER_STATE.key, state.getName()) +
                                Pair(LogFields.ERROR.key, error.errorName))
        // The logged state is the one in place when the error is reported.
        invokeCallback(error)
    }
}
