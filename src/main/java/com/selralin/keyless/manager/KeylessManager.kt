package com.selralin.keyless.manager

import android.content.Context
import com.selralin.keyless.Error
import com.selralin.keyless.Operation
import com.selralin.keyless.errorName
import com.selralin.keyless.packageInfoAsString
import com.selralin.keyless.logging.DefaultLoggerFactory
import com.selralin.keyless.logging.InternalLogger
import com.selralin.keyless.logging.LogFields
import com.selralin.keyless.logging.Logger
import com.selralin.keyless.logging.NoopLogger

/**
 * Single entry point of the library.
 *
 * Holds at most one [ConnectionManager], bound to the Keyless token of the last call, and
 * runs connect/execute/disconnect requests through it. A shared instance is obtained via
 * [getInstance].
 *
 * **Basic usage:**
 * ```
 * val manager = KeylessManager.getInstance(applicationContext)
 * manager.setConnectionStateChangedListener { state -> update(state) }
 * manager.unlock(keylessToken) { error -> if (error != null) handle(error) }
 * ```
 */
class KeylessManager private constructor() {

        private lateinit var appContext: Context
        private var connectionManager: ConnectionManager? = null
        private var isConnected = false
        private var connectionStateListener: ((State) -> Unit)? = null
        private lateinit var log: InternalLogger

        /**
         * Reports the manager's own state and is false when no manager exists; the isConnected
         * field above is not read here.
         */
        fun isConnected() = connectionManager?.isConnected() ?: false

        private fun getConnectionManager(
            keylessToken: String,
            callback: (Error?) -> Unit,
        ) {
            log.d("Getting connection manager", DefaultAttributes)
            // First call with any token: a manager is created and reported ready without
            // connecting; connecting happens later in connect or execute.
            if (connectionManager == null) {
                connectionManager = createConnectionManager(keylessToken)
                callback(null)
            } else if (connectionManager!!.keylessToken != keylessToken) {
                log.d("Disconnecting from old token", DefaultAttributes)
                // disconnect from the old token before switching to the new one
                disconnect {
                    // ManagerAlreadyDisconnected also counts as success here, since the goal is
                    // only that no manager for the old token remains; any other error keeps the
                    // old manager and is passed to the caller without creating a new one.
                    if (it == null || it == KeylessManagerError.ManagerAlreadyDisconnected) {
                        connectionManager = createConnectionManager(keylessToken)
                        callback(null)
                    } else {
                        log.e("Error disconnecting from old token", DefaultAttributes + (LogFields.ERROR.key to it.errorName))
                        callback(it)
                    }
                }
            } else if (connectionManager!!.keylessToken == keylessToken) {
                // connected to right token
                callback(null)
            }
        }

        private fun createConnectionManager(keylessToken: String): ConnectionManager {
            log.d("Creating connection manager", DefaultAttributes)
            val connectionManagerToCreate =
                ConnectionManagerFactory.createConnectionManager(appContext, log, keylessToken)
            // A listener registered earlier is reattached to every new manager, so switching
            // tokens keeps the caller's updates flowing.
            connectionStateListener?.let { connectionManagerToCreate.setStateChangeListener(it) }
            return connectionManagerToCreate
        }

        /**
         * Establishes a connection to the Keyless device for the supplied token.
         *
         * The callback is `(Error?) -> Unit`: a non-null error is reported on failure (not via a
         * result type).
         */
        fun connect(
            keylessToken: String,
            callback: ((Error?) -> Unit)? = null,
        ) {
            log.i("Initiating connection with Keyless device", DefaultAttributes)
            getConnectionManager(keylessToken) {
                if (it == null) {
                    // A null manager here skips the call and the callback never fires; after
                    // getConnectionManager succeeds the manager is set.
                    connectionManager?.connect(callback)
                } else {
                    log.e("A connection error has occurred", DefaultAttributes + (LogFields.ERROR.key to it.errorName))
                    callback?.invoke(it)
                }
            }
        }

        /**
         * Performs a Keyless [operations] including [Operation.LOCATE], [Operation.LOCK] and [Operation.UNLOCK_ALL]
         */
        fun execute(
            operations: Set<Operation>,
            keylessToken: String,
            callback: ((Error?) -> Unit)? = null,
        ) {
            log.i("executing operations against Keyless device", DefaultAttributes)
            getConnectionManager(keylessToken) {
                if (it == null) {
                    connectionManager?.execute(operations, callback)
                } else {
                    log.e("Error on getting connection manager", DefaultAttributes + (LogFields.ERROR.key to it.errorName))
                    callback?.invoke(it)
                }
            }
        }

        fun lock(
            keylessToken: String,
            callback: ((Error?) -> Unit)? = null,
        ) {
            // Both operations are sent in one execute call, so they share one token check and one
            // callback.
            execute(setOf(Operation.IGNITION_INHIBIT, Operation.LOCK), keylessToken, callback)
        }

        fun unlock(
            keylessToken: String,
            callback: ((Error?) -> Unit)? = null,
        ) {
            execute(setOf(Operation.IGNITION_ENABLE, Operation.UNLOCK_ALL), keylessToken, callback)
        }

        fun locate(
            keylessToken: String,
            callback: ((Error?) -> Unit)? = null,
        ) {
            execute(setOf(Operation.LOCATE), keylessToken, callback)
        }

        /**
         * Disconnects the current [ConnectionManager] and drops it on success.
         * Reports [KeylessManagerError.ManagerAlreadyDisconnected] if there is none.
         */
        fun disconnect(callback: ((Error?) -> Unit)? = null) {
            log.i("Executing disconnect procedure against Keyless device", DefaultAttributes)
            // The old manager is dropped only when its disconnect succeeds; on error it stays set,
            // so the next call with the same token reuses it.
            connectionManager?.disconnect {
                if (it == null) {
                    connectionManager = null
                } else {
                    log.e("Error encountered on disconnect", DefaultAttributes + (LogFields.ERROR.key to it.errorName))
                }
                callback?.invoke(it)
            } ?: run {
                callback?.invoke(KeylessManagerError.ManagerAlreadyDisconnected)
            }
        }

        /**
         * Method for allowing a listener of type (State) -> Unit
         * to receive updates when changes have been made to the state of the Keyless device and it's connection.
         *
         * **Caution!** The registered listener is persisted for each new [ConnectionManager] instance created.
         * If no [ConnectionManager] exists yet, the listener immediately receives [State.Idle].
         */
        fun setConnectionStateChangedListener(stateListener: ((State) -> Unit)) {
            log.i("Setting connection state change listener", DefaultAttributes)
            connectionStateListener = stateListener
            // With a manager present the listener is handed to it; otherwise it gets State.Idle at
            // once, so a new listener always learns some state.
            connectionManager?.setStateChangeListener(stateListener) ?: stateListener(State.Idle)
        }

        /**
         * Disassociates the listener registered via [setConnectionStateChangedListener] and
         * stops receiving state change updates if an observer has been registered.
         */
        fun removeConnectionStateChangedListener() {
            log.i("Removing registered connection state change listener", DefaultAttributes)
            connectionStateListener = null
            // The current manager stops sending updates as well, not only managers created later.
            connectionManager?.setStateChangeListener(null)
        }

        /**
         * Flushes buffered log entries through the current [ConnectionManager].
         *
         * @return the [Result] of the underlying flush, or a failure if no connection manager is set.
         */
        suspend fun flushLogs(): Result<String> =
            connectionManager?.flushLogs()
                ?: Result.failure(Exception("Connection manager is not set"))

        companion object {
            private const val SOURCE_CONTEXT = "KeylessManager"
            // Shared by every log call here; calls add the error field with plus, which builds a
            // new map and leaves this one unchanged.
            private val DefaultAttributes =
                mutableMapOf(LogFields.SOURCE_CONTEXT.key to SOURCE_CONTEXT)

            @Volatile
            private var instance: KeylessManager? = null

            /**
             *  Creates a new KeylessManager instance if none exists.
             *  Returns the existing instance if one has already been created.
             *
             *  The [logger] is only used on the first call; subsequent calls ignore it since the instance already exists.
             */
            @JvmStatic
            fun getInstance(
                context: Context,
                logger: Logger = NoopLogger(),
            ): KeylessManager =
                instance ?: synchronized(this) {
                    // Second null check inside the lock: two threads may both pass the first
                    // check, and only the first to enter creates the instance.
                    instance ?: KeylessManager(context.applicationContext, logger).also {
                        instance = it
                    }
                }

            /**
             * Clears the cached instance such that a new instance is created and returned the next time `getInstance`
             * is called.
             */
            @JvmStatic
            fun resetInstance() {
                // Only the cached reference is cleared; the old instance keeps its manager and any
                // open connection, and callers already holding it can still use it.
                instance = null
            }
        }

        constructor(appContext: Context, logger: InternalLogger) : this() {
            this.appContext = appContext
            this.log = logger
            log.initialize()
        }

        @Deprecated(
            "This constructor will be made private",
            ReplaceWith("KeylessManager.getInstance(applicationContext)"),
            DeprecationLevel.WARNING,
        )
        constructor(
            context: Context,
            logger: Logger = NoopLogger(),
        ) : this() {
            this.appContext = context.applicationContext

            log = DefaultLoggerFactory.createLogger(appContext, logger)
            // The logger is initialized before the package info is read, so the host application
            // attribute is set on an initialized logger.
            log.initialize()
            context.packageManager.getPackageInfo(context.packageName, 0).also {
                log.setLogAttribute(
                    LogFields.HOST_APPLICATION,
                    it.packageInfoAsString(),
                )
            }
        }
    }
