/*
 * Exposes a keyless BLE manager to JavaScript as an Expo module with connect, disconnect, lock,
 * unlock and locate functions plus a connection-state event. Each command except disconnect first
 * passes a Bluetooth permission gate, then a run method that checks the token, calls the shared
 * KeylessManager and resolves the promise with a code and message map from the manager's callback.
 * Failures are resolved as such maps rather than rejected, with errorResult translating library
 * errors into codes. The manager is built lazily on first use and pushes state changes to JS as
 * integers through stateToInt.
 */
package expo.modules.keyless

import android.Manifest
import android.os.Build

import com.selralin.keyless.Operation
import com.selralin.keyless.manager.KeylessManager
import com.selralin.keyless.manager.KeylessManagerError
import com.selralin.keyless.manager.State
import com.selralin.keyless.socket.BLeAdapterError
import com.selralin.keyless.socket.PermissionError
import com.selralin.keyless.socket.SocketError
import com.selralin.keyless.statusdataerror.StatusDataError

import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import kotlin.collections.setOf

/**
 * Negative so that success never collides with the error codes, which start at 0.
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

// 返回给 JS 的错误码：
//   0=already connected  1=socket connect  2=already executing  3=port locked
//   4=permission  5=BLE adapter  7=not ready to execute  8=argument / other  (-1=success)

class KeylessModule : Module() {
    /**
     * First accessed inside the try blocks of the run methods, so a missing ReactContext becomes a
     * resolved code 8 result instead of an uncaught crash.
     */
    private val keylessManager: KeylessManager by lazy {
        val reactContext = appContext.reactContext
            ?: throw IllegalStateException("KeylessModule: ReactContext is null")
        // The state listener is attached once, when the lazy value is built; runCatching drops any
        // exception from sendEvent so it does not propagate into the manager.
        KeylessManager.getInstance(reactContext).also { manager ->
            // 监听连接状态变化事件
            manager.setConnectionStateChangedListener { state ->
                runCatching {
                    sendEvent(
                        "onConnectionStateChange",
                        mapOf("state" to stateToInt(state))
                    )
                }
            }
        }
    }

    override fun definition() = ModuleDefinition {
        Name("KeylessModule")

        // The name declared here must match the one passed to sendEvent in the state listener.
        Events("onConnectionStateChange")

        // connect(token): BLE 连接设备（需要蓝牙 token）
        AsyncFunction("connect") { token: String, promise: Promise ->
            withBlePermission(promise) { runConnect(token, promise) }
        }

        // disconnect(): BLE 断开设备
        AsyncFunction("disconnect") { promise: Promise ->
            runDisconnect(promise)
        }

        // lock(token): BLE 发送锁车指令（需要蓝牙 token）
        AsyncFunction("lock") { token: String, promise: Promise ->
            withBlePermission(promise) {
                // setOf keeps insertion order, so iterating this set yields CHECK_IN first, the
                // same prefix that unlock and locate use.
                runExecute(setOf(Operation.CHECK_IN, Operation.IGNITION_INHIBIT, Operation.LOCK), token, promise)
            }
        }

        // unlock(token): BLE 发送解锁指令（需要蓝牙 token）
        AsyncFunction("unlock") { token: String, promise: Promise ->
            withBlePermission(promise) {
                runExecute(setOf(Operation.CHECK_IN, Operation.IGNITION_ENABLE, Operation.UNLOCK_ALL), token, promise)
            }
        }

        // locate(token): BLE 发送寻车指令（需要蓝牙 token）
        AsyncFunction("locate") { token: String, promise: Promise ->
            withBlePermission(promise) {
                runExecute(setOf(Operation.CHECK_IN, Operation.LOCATE), token, promise)
            }
        }
    }

    private fun runConnect(token: String, promise: Promise) {
        // A blank token, empty or whitespace only, is rejected before the manager is touched.
        if (token.isBlank()) {
            promise.resolve(result(CODE_EXECUTION_ERROR, "argument error"))
            return
        }
        try {
            // Null in the completion callback means success; any other value is translated by
            // errorResult.
            keylessManager.connect(token) { error ->
                promise.resolve(if (error == null) successResult() else errorResult(error))
            }
        } catch (e: Exception) {
            // A synchronous throw, including one from the lazy manager initializer, is wrapped in
            // a base library Error, which errorResult maps to code 8 through its else branch.
            promise.resolve(errorResult(com.selralin.keyless.Error(e.message, e)))
        }
    }

    private fun runDisconnect(promise: Promise) {
        try {
            // Needs no token and no permission gate, so it goes straight to the manager.
            keylessManager.disconnect { error ->
                promise.resolve(if (error == null) successResult() else errorResult(error))
            }
        } catch (e: Exception) {
            promise.resolve(errorResult(com.selralin.keyless.Error(e.message, e)))
        }
    }

    /**
     * Shared by lock, unlock and locate; the operation set is passed unchanged to the manager
     * together with the token.
     */
    private fun runExecute(
        operations: Set<Operation>,
        token: String,
        promise: Promise
    ) {
        if (token.isBlank()) {
            promise.resolve(result(CODE_EXECUTION_ERROR, "argument error"))
            return
        }
        try {
            keylessManager.execute(operations, token) { error ->
                promise.resolve(if (error == null) successResult() else errorResult(error))
            }
        } catch (e: Exception) {
            promise.resolve(errorResult(com.selralin.keyless.Error(e.message, e)))
        }
    }

    // 蓝牙操作前申请权限，拒绝直接返回 code=4
    private fun blePermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 (API 31) and later these runtime permissions are required; on older
            // versions the list is empty.
            arrayOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE
            )
        } else {
            emptyArray()
        }

    private fun withBlePermission(promise: Promise, block: () -> Unit) {
        val permissions = blePermissions()
        // Empty list on pre-S devices: the block runs with no permission check at all.
        if (permissions.isEmpty()) {
            block()
            return
        }
        val ctx = appContext.permissions
        // Without the Expo permissions module the call resolves code 4 and the block never runs.
        if (ctx == null) {
            promise.resolve(result(CODE_BLUETOOTH_PERMISSION, "Permissions module unavailable"))
            return
        }
        // When every permission is already granted, the block runs immediately without a prompt.
        if (ctx.hasGrantedPermissions(*permissions)) {
            block()
            return
        }
        // Here the block runs later, from the permission callback, only if every result entry is
        // GRANTED; one denial, e.g. ADVERTISE denied while CONNECT is granted, resolves code 4.
        ctx.askForPermissions(
            { resultMap ->
                if (resultMap.values.all { it.status == PermissionsStatus.GRANTED }) {
                    block()
                } else {
                    promise.resolve(result(CODE_BLUETOOTH_PERMISSION, "Bluetooth permission not granted"))
                }
            },
            *permissions
        )
    }

    /**
     * Every value handed back to JS, success or failure, has this code and message shape.
     */
    private fun result(code: Int, message: String): Map<String, Any> = mapOf(
        "code" to code,
        "message" to message
    )

    private fun successResult(): Map<String, Any> = result(CODE_SUCCESS, "success")

    /**
     * Branches are checked in order and the first match wins; e.g. ManagerAlreadyConnected and
     * ManagerNotReadyToConnect both give code 0, and a null message becomes an empty string.
     */
    private fun errorResult(error: com.selralin.keyless.Error): Map<String, Any> = when (error) {
        is KeylessManagerError.ManagerAlreadyExecuting -> result(CODE_ALREADY_EXECUTING, error.message.orEmpty())
        is KeylessManagerError.ManagerNotReadyToExecute -> result(CODE_NOT_READY_TO_EXECUTE, error.message.orEmpty())
        is KeylessManagerError.ManagerAlreadyConnected,
        is KeylessManagerError.ManagerNotReadyToConnect -> result(CODE_CONNECT_ERROR, error.message.orEmpty())
        is PermissionError -> result(CODE_BLUETOOTH_PERMISSION, error.message.orEmpty())
        is SocketError -> result(CODE_UNEXPECTED_DISCONNECT, error.message.orEmpty())
        is BLeAdapterError -> result(CODE_BLUETOOTH_NOT_ENABLED, error.message.orEmpty())
        is StatusDataError -> statusDataResult(error)
        else -> result(CODE_EXECUTION_ERROR, error.message.orEmpty())
    }

    private fun statusDataResult(error: StatusDataError): Map<String, Any> {
        // 端口占用（code 3352, value 2）：返回 code=3，其余走 code=8 兜底
        val occupied = error.errorList.firstOrNull { it.code == 3352 && it.value == 2 }
        // The whole list is searched, not just the first entry: for entries (100,1) then (3352,2)
        // the result is code 3 with the second entry's message.
        if (occupied != null) {
            return result(CODE_IGNITION_ON, occupied.message)
        }
        // Otherwise only the first entry is reported, e.g. "msg code:100 value:1" under code 8,
        // and an empty list gives "unknown status error".
        val firstError = error.errorList.firstOrNull()
        return if (firstError == null) {
            result(CODE_EXECUTION_ERROR, "unknown status error")
        } else {
            result(CODE_EXECUTION_ERROR, "${firstError.message} code:${firstError.code} value:${firstError.value}")
        }
    }

    /**
     * This when has no else branch, so adding a State value will not compile until it gets a
     * number here; JS receives 0 to 4 in onConnectionStateChange.
     */
    private fun stateToInt(state: State): Int = when (state) {
        State.Idle -> 0
        State.Connecting -> 1
        State.Connected -> 2
        State.Executing -> 3
        State.Disconnecting -> 4
    }
}
