/*
 * Maps log records to and from rows of a local Room table, so that log lines can be kept on the
 * device and read back. A LogRecord is turned into a LogEntry by taking each known key out of its
 * string attribute map and putting it in its own column. toLogRecord reverses this and builds the
 * attribute map again from the non-null columns. Both directions depend on the keys in LogFields,
 * so a field added to one mapping must also be added to the other.
 */
package com.selralin.keyless.logging.logstore

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.selralin.keyless.logging.LogType
import com.selralin.keyless.logging.LogFields
import com.selralin.keyless.logging.loguploader.LogRecord

/**
 * The timestamp index serves the DAO's getBatch query, which sorts by timestamp and pages through
 * rows with LIMIT and OFFSET.
 */
@Entity(
    tableName = "log_entry_table",
    indices = [Index(name = "idx_log_entry_timestamp", value = ["timestamp"])]
)
/**
 * The only non-null columns are id, timestamp, message, severity, uniqueMobileDeviceId and
 * logType, and every other column may be missing. The id is the primary key, so inserting two rows
 * with the same id conflicts.
 */
data class LogEntry(
    @PrimaryKey
    val id: String,

    @ColumnInfo(name = "timestamp")
    val timestamp: Long,

    val message: String,

    val severity: Int,

    @ColumnInfo(name = "unique_mobile_device_id")
    val uniqueMobileDeviceId: String,

    @ColumnInfo(name = "virtual_key_id")
    val virtualKeyId: String?,

    @ColumnInfo(name = "source_context")
    val sourceContext: String?,

    @ColumnInfo(name = "hardware_model")
    val hardwareModel: String?,

    @ColumnInfo(name = "keyless_sdk_version")
    val keylessSdkVersion: String?,

    val os: String?,

    @ColumnInfo(name = "os_version")
    val osVersion: String?,

    @ColumnInfo(name = "ble_connection_state")
    val bleConnectionState: String?,

    @ColumnInfo(name = "context_id")
    val contextId: String?,

    @ColumnInfo(name = "thread_id")
    val threadId: Int?,

    @ColumnInfo(name = "session_id")
    val sessionId: String?,

    @ColumnInfo(name = "log_type")
    val logType: LogType,

    @ColumnInfo(name = "time_to_execute_ms")
    val timeToExecuteMs: String?,

    @ColumnInfo(name = "time_to_connect_ms")
    val timeToConnectMs: String?,

    val error: String?,

    @ColumnInfo(name = "keyless_operations")
    val keylessOperations: String?,

    @ColumnInfo(name = "connection_manager_state")
    val connectionManagerState: String?,

    @ColumnInfo(name = "outgoing_command_state")
    val outgoingCommandState: String?,

    @ColumnInfo(name = "transport_state")
    val transportState: String?,

    @ColumnInfo(name = "ble_socket_state")
    val bleSocketState: String?,

    @ColumnInfo(name = "executionTime")
    val executionTime: String?,

    val hostApplication: String?,

    @ColumnInfo(name = "federation")
    val federation: String?,

    @ColumnInfo(name = "device_serial_number")
    val deviceSerialNumber: String?,

    val elapsedTimeNanos: Long?
)

/**
 * If attributes is null, every lookup below gives null. Missing optional fields become null
 * columns, a missing device id becomes an empty string, and a missing log type becomes Unset. A
 * thread id or elapsed time that is not numeric makes toInt or toLong throw, so that record is not
 * converted.
 */
internal fun LogRecord.toLogEntry(): LogEntry = LogEntry(
    id = this.id,
    timestamp = this.timestamp,
    message = this.message,
    severity = this.severity,
    uniqueMobileDeviceId = this.attributes?.get(LogFields.UNIQUE_MOBILE_DEVICE_ID.key) ?: "",
    virtualKeyId = this.attributes?.get(LogFields.VIRTUAL_KEY_ID.key),
    sourceContext = this.attributes?.get(LogFields.SOURCE_CONTEXT.key),
    hardwareModel = this.attributes?.get(LogFields.HARDWARE_MODEL.key),
    keylessSdkVersion = this.attributes?.get(LogFields.KEYLESS_SDK_VERSION.key),
    os = this.attributes?.get(LogFields.OS.key),
    osVersion = this.attributes?.get(LogFields.OS_VERSION.key),
    bleConnectionState = this.attributes?.get(LogFields.BLE_CONNECTION_STATE.key),
    contextId = this.attributes?.get(LogFields.CONTEXT_ID.key),
    threadId = this.attributes?.get(LogFields.THREAD_ID.key)?.toInt(),
    sessionId = this.attributes?.get(LogFields.SESSION_ID.key),
    logType = this.attributes?.get(LogFields.LOG_TYPE.key)?.toLogType() ?: LogType.Unset,
    timeToExecuteMs = this.attributes?.get(LogFields.TIME_TO_EXECUTE_MS.key),
    timeToConnectMs = this.attributes?.get(LogFields.TIME_TO_CONNECT_MS.key),
    error = this.attributes?.get(LogFields.ERROR.key),
    keylessOperations = this.attributes?.get(LogFields.KEYLESS_OPERATIONS.key),
    connectionManagerState = this.attributes?.get(LogFields.CONNECTION_MANAGER_STATE.key),
    outgoingCommandState = this.attributes?.get(LogFields.OUTGOING_COMMAND_STATE.key),
    transportState = this.attributes?.get(LogFields.TRANSPORT_STATE.key),
    bleSocketState = this.attributes?.get(LogFields.BLE_SOCKET_STATE.key),
    executionTime = this.attributes?.get(LogFields.EXECUTION_TIME.key),
    hostApplication = this.attributes?.get(LogFields.HOST_APPLICATION.key),
    federation = this.attributes?.get(LogFields.FEDERATION.key),
    deviceSerialNumber = this.attributes?.get(LogFields.DEVICE_SERIAL_NUMBER.key),
    elapsedTimeNanos = this.attributes?.get(LogFields.ELAPSED_TIME_NANOS.key)?.toLong()
)

/**
 * This uses the string as the name of a LogType, so the text must match exactly. The round trip
 * only works if the text that toLogRecord writes through toString is the same text that valueOf
 * accepts.
 */
internal fun String.toLogType() = LogType.valueOf(this)

/**
 * Converting a row back does not always give the original record. If the record had no device id,
 * it now comes back with that key set to an empty string.
 */
internal fun LogEntry.toLogRecord(): LogRecord {
    // Every value is put in with its nullable type, and Unset is turned into null. This way, a
    // record stored without a log type still has no log type key after the trip back.
    val attributes = mapOf(
        LogFields.UNIQUE_MOBILE_DEVICE_ID.key to uniqueMobileDeviceId,
        LogFields.VIRTUAL_KEY_ID.key to virtualKeyId,
        LogFields.SOURCE_CONTEXT.key to sourceContext,
        LogFields.HARDWARE_MODEL.key to hardwareModel,
        LogFields.KEYLESS_SDK_VERSION.key to keylessSdkVersion,
        LogFields.OS.key to os,
        LogFields.OS_VERSION.key to osVersion,
        LogFields.BLE_CONNECTION_STATE.key to bleConnectionState,
        LogFields.CONTEXT_ID.key to contextId,
        LogFields.THREAD_ID.key to threadId,
        LogFields.SESSION_ID.key to sessionId,
        LogFields.LOG_TYPE.key to logType.takeIf { it != LogType.Unset },
        LogFields.TIME_TO_EXECUTE_MS.key to timeToExecuteMs,
        LogFields.TIME_TO_CONNECT_MS.key to timeToConnectMs,
        LogFields.ERROR.key to error,
        LogFields.KEYLESS_OPERATIONS.key to keylessOperations,
        LogFields.CONNECTION_MANAGER_STATE.key to connectionManagerState,
        LogFields.OUTGOING_COMMAND_STATE.key to outgoingCommandState,
        LogFields.TRANSPORT_STATE.key to transportState,
        LogFields.BLE_SOCKET_STATE.key to bleSocketState,
        LogFields.EXECUTION_TIME.key to executionTime,
        LogFields.HOST_APPLICATION.key to hostApplication,
        LogFields.FEDERATION.key to federation,
        LogFields.DEVICE_SERIAL_NUMBER.key to deviceSerialNumber,
        LogFields.ELAPSED_TIME_NANOS.key to elapsedTimeNanos
    )

    // Null values are removed first and the rest are made into strings. For example, threadId 7
    // becomes "7", and elapsedTimeNanos 1500L becomes "1500".
    return LogRecord(
        id = this.id,
        timestamp = this.timestamp,
        message = this.message,
        attributes = attributes.filterValues { it != null }.mapValues { it.value.toString() },
        severity = this.severity
    )
}
