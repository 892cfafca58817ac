/*
 * Keyless module error kinds, each carrying a fixed integer code from 0 to 8 in declaration order.
 */
package com.selralin.drive.modules.keyless

enum class KeylessModuleErrorEnum(val code: Int) {
    ConnectError(0),
    UnexpectedDisconnect(1),
    AlreadyExecuting(2),
    IgnitionOn(3),
    BluetoothPermission(4),
    BluetoothNotEnabled(5),
    TokenExpired(6),
    NotReadyToExecute(7),
    ExecutionError(8);
}
