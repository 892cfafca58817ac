package com.selralin.keyless.logging.logstore

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.selralin.keyless.logging.LogType

/**
 * The timestamp index serves the ordered batch reads in the DAO, which sort by timestamp before
 * applying limit and offset.
 */
@Entity(
    tableName = "log_entry_table",
    indices = [Index(name = "idx_log_entry_timestamp", value = ["timestamp"])]
)
/**
 * One row per log event, keyed by a caller-supplied string id; inserting an existing id fails
 * because the insert has no conflict strategy. Most context fields are nullable, but message,
 * severity, device id and log type are required. logType is a LogType column, so Room needs a type
 * converter to store it.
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
