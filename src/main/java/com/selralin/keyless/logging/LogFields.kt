/*
 * Lists the field names attached to log entries, each constant carrying its exact key string. Keys
 * are not derived from the constant names: KEYLESS_OPERATIONS uses Operations, TIME_TO_EXECUTE_MS
 * uses TimeToExecuteMillis, and only TIMESTAMP is lower case.
 */
package com.selralin.keyless.logging

/**
 * key holds the field name text, whereas name gives the Kotlin constant instead.
 */
enum class LogFields(val key: String) {
    DEVICE_SERIAL_NUMBER("DeviceSerialNumber"),
    VIRTUAL_KEY_ID("VirtualKeyId"),
    UNIQUE_MOBILE_DEVICE_ID("UniqueMobileDeviceId"),
    SOURCE_CONTEXT("SourceContext"),
    HARDWARE_MODEL("HardwareModel"),
    KEYLESS_SDK_VERSION("KeylessSdkVersion"),
    OS("OS"),
    OS_VERSION("OSVersion"),
    BLE_CONNECTION_STATE("BleConnectionState"),
    CONTEXT_ID("ContextId"),
    THREAD_ID("ThreadId"),
    SESSION_ID("SessionId"),
    LOG_TYPE("LogType"),
    TIME_TO_EXECUTE_MS("TimeToExecuteMillis"),
    TIME_TO_CONNECT_MS("TimeToConnectMillis"),
    ERROR("Error"),
    KEYLESS_OPERATIONS("Operations"),
    CONNECTION_MANAGER_STATE("ConnectionManagerState"),
    OUTGOING_COMMAND_STATE("OutgoingCommandState"),
    TRANSPORT_STATE("TransportState"),
    BLE_SOCKET_STATE("BleSocketState"),
    TIMESTAMP("timestamp"),
    EXECUTION_TIME("ExecutionTime"),
    HOST_APPLICATION("HostApplication"),
    FEDERATION("Federation"),
    ELAPSED_TIME_NANOS("ElapsedTimeNanos")
}
