package expo.modules.keyless

/**
 * Success is -1, so every code of 0 or above signals a failure.
 */
private const val CODE_SUCCESS = -1

private const val CODE_CONNECT_ERROR = 0

private const val CODE_UNEXPECTED_DISCONNECT = 1

private const val CODE_ALREADY_EXECUTING = 2

private const val CODE_IGNITION_ON = 3

private const val CODE_BLUETOOTH_PERMISSION = 4

private const val CODE_BLUETOOTH_NOT_ENABLED = 5

private const val CODE_NOT_READY_TO_EXECUTE = 7

private const val CODE_EXECUTION_ERROR = 8
