/*
 * Wraps a supplied Logger. Each log call is enriched with shared attributes, stored locally for
 * later upload, and forwarded to the wrapped logger only when its level is high enough. Shared
 * attributes such as session id, context id and connection state live in a concurrent map: the
 * setter methods change it, and invokeLogger copies it on every call. initialize() must run before
 * the first log call, because each log reads the device id that initialize() sets. flush() pushes
 * stored records out through the uploader, using the key given to setLogIngestionAuthKey.
 */
package com.selralin.keyless.logging

import com.selralin.keyless.UniqueMobileDeviceIdProvider
import com.selralin.keyless.logging.logstore.LogStore
import com.selralin.keyless.logging.loguploader.LogRecord
import com.selralin.keyless.logging.loguploader.LogUploader
import com.selralin.keyless.logging.loguploader.Source
import com.selralin.keyless.logging.loguploader.UploadScheduler
import com.selralin.keyless.utils.TimeUtils
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

//This class is responsible for handling logs
//Logs are passed on to the given logger
//Every log is also stored locally so it can be uploaded to an endpoint

internal class DefaultLogger(
    logger: Logger,
    logStore: LogStore,
    logUploader: LogUploader,
    logIngestionServiceKeyProvider: LogIngestionServiceKeyProvider,
    uploadScheduler: UploadScheduler,
    uniqueMobileDeviceIdProvider: UniqueMobileDeviceIdProvider
): InternalLogger {
    /**
     * Assigned only in initialize(); it becomes "Unset" when the provider cannot supply an id.
     */
    private lateinit var uniqueMobileDeviceId: String

    private val startNanoTime = System.nanoTime()
    /**
     * Source fields are copied into a map once and added to every log's attributes.
     */
    private val source = Source().toMutableMap()
    /**
     * Concurrent so that setters and log calls on different threads can share it; its values are
     * turned into strings on each log by combineAttributes.
     */
    private var coreLogAttributes = ConcurrentHashMap<String, Any>()

    internal lateinit var log: Logger
    private lateinit var logStore: LogStore
    private lateinit var logUploader: LogUploader
    private lateinit var logIngestionServiceKeyProvider: LogIngestionServiceKeyProvider
    private lateinit var uploadScheduler: UploadScheduler
    private lateinit var uniqueMobileDeviceIdProvider: UniqueMobileDeviceIdProvider

    /**
     * The threshold is read from the wrapped logger on each call, so changing that logger's level
     * changes which logs are forwarded; storing is not affected.
     */
    override val logLevel: LogLevel
        get() = log.logLevel

    init {
        log = logger
        this.logStore = logStore
        this.logUploader = logUploader
        this.logIngestionServiceKeyProvider = logIngestionServiceKeyProvider
        this.uploadScheduler = uploadScheduler
        this.uniqueMobileDeviceIdProvider = uniqueMobileDeviceIdProvider
    }

    // DefaultLogger is responsible for initializing its dependencies
    override fun initialize() {
        uploadScheduler.initialize()
        // The provider is initialized before getUniqueId is called; a failed lookup yields "Unset"
        // rather than leaving the field unassigned.
        uniqueMobileDeviceIdProvider.initialize()
        val result = uniqueMobileDeviceIdProvider.getUniqueId()

        uniqueMobileDeviceId = when{
            result.isSuccess -> result.getOrThrow()
            else -> "Unset"
        }
    }

    override fun setLogIngestionAuthKey(token: String){
        logIngestionServiceKeyProvider.setAuthKey(token)
    }

    override fun setNewSessionId() {
        coreLogAttributes[LogFields.SESSION_ID.key] = UUID.randomUUID().toString()
    }

    override fun clearSessionId() {
        // Stores an empty string rather than removing the key, so later records still carry the
        // session field with no value.
        coreLogAttributes[LogFields.SESSION_ID.key] = ""
    }

    override fun setNewContextId() {
        coreLogAttributes[LogFields.CONTEXT_ID.key] = UUID.randomUUID().toString()
    }

    override fun updateConnectionState(isBleConnected: Boolean) {
        coreLogAttributes[LogFields.BLE_CONNECTION_STATE.key] =
            if (isBleConnected)
                "connected"
            else
                "disconnected"
    }

    override fun setLogAttribute(logField: LogFields, value: Any) {
        // Overwrites any earlier value for the same field; the value is turned into a string only
        // when a log is built.
        coreLogAttributes[logField.key] = value
    }

    override fun removeLogAttribute(logField: LogFields) {
        coreLogAttributes.remove(logField.key)
    }

    override fun clearLogAttributes() {
        coreLogAttributes.clear()
    }

    // Attempts to send logs immediately to the configured endpoint
    override suspend fun flush(): Result<String> {
        // When no key is available, no upload is attempted and a failure Result is returned
        // instead.
        val authKeyResult = logIngestionServiceKeyProvider.getAuthKey()
        return when {
            authKeyResult.isSuccess -> logUploader.forceFlush(authKeyResult.getOrThrow())
            else -> Result.failure(Exception("no logging auth key provided"))
        }
    }

    override fun log(
        logLevel: LogLevel,
        message: String,
        attributes: Map<String, Any>?
    ) {
        invokeLogger(attributes, message, logLevel)
    }

    private fun invokeLogger(
        attributes: Map<String, Any>?,
        message: String,
        logLevel: LogLevel
    ) {
        // Later entries win. Core attributes override caller attributes with the same key, then
        // thread id, source fields, device id and elapsed time override both. For example, if the
        // caller passes the session id key with x while the core map holds y, the record keeps y.
        var combinedAttributes =
            combineAttributes(attributes, coreLogAttributes).plus(LogFields.THREAD_ID.key to Thread.currentThread().id.toString())
                .plus(source)

        combinedAttributes = combinedAttributes.plus(
            LogFields.UNIQUE_MOBILE_DEVICE_ID.key to uniqueMobileDeviceId
        )
            .plus(
                LogFields.ELAPSED_TIME_NANOS.key to elapsedNanos().toString()
            ) //see comment on elapsedNanos()
        // One timestamp serves both the stored record and the ISO 8601 field sent to the wrapped
        // logger, so the two always match.
        val logTimestamp = TimeUtils.currentTimeMillis()

        //every log is captured for upload
        executeSafely(TAG) {
            // Stored whatever the level; a store failure is caught and reported, so forwarding
            // below still happens.
            captureLog(message, logLevel, combinedAttributes, logTimestamp)
        }

        // A log below the wrapped logger's level is still stored, but it is not forwarded.
        if (logLevel >= log.logLevel){
            // The formatted timestamp is added only for forwarded logs; stored records keep the
            // numeric timestamp instead.
            combinedAttributes = combinedAttributes.plus(
                LogFields.TIMESTAMP.key to TimeUtils.toIso8601(logTimestamp)
            )

            //forward to the configured logger
            executeSafely(TAG) {
                // Any level other than these five is dropped here, even if it passed the
                // threshold.
                when (logLevel) {
                    LogLevel.Verbose -> log.v(message, combinedAttributes)
                    LogLevel.Debug -> log.d(message, combinedAttributes)
                    LogLevel.Information -> log.i(message, combinedAttributes)
                    LogLevel.Warning -> log.w(message, combinedAttributes)
                    LogLevel.Error -> log.e(message, combinedAttributes)
                    else -> { /*noop*/
                    }
                }
            }
        }
    }

    /**
     * Wraps one log as a LogRecord with a random id and a severity mapped by
     * LogCollectorSeverityMapper, then appends it to the store that DefaultLoggerFactory also
     * hands to the uploader.
     */
    private fun captureLog(
        message: Any,
        logLevel: LogLevel,
        combinedAttributes: Map<String, String>,
        logTimestamp: Long
    ){
        // Create a new log entry
        val logRecord = LogRecord(
            id = UUID.randomUUID().toString(),
            timestamp = logTimestamp,
            message = message.toString(),
            attributes = combinedAttributes,
            severity = LogCollectorSeverityMapper.mapSeverity(logLevel)
        )

        logStore.appendLog(logRecord)
    }

    /**
     * Nanoseconds elapsed since this logger was created, measured with the monotonic clock [System.nanoTime].
     */
    private fun elapsedNanos(): Long = System.nanoTime() - startNanoTime

    companion object {
        /**
         * The tag under which executeSafely reports failures from the store or the wrapped logger.
         */
        private const val TAG = "KeylessDefaultLogger"
    }
}
