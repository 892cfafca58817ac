package com.selralin.keyless

import android.Manifest
import android.content.pm.PackageManager
import com.selralin.androidCheckmate.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KeylessUnit.Server::class])
class KeylessModuleTest {
    private lateinit var unit: KeylessUnit
    private val token = KeylessTokens.token()
    private val success = mapOf("code" to -1, "message" to "success")

    @Before
    fun setUp() {
        KeylessUnit.startApp()
        unit = KeylessUnit(KeylessTokens.serviceId, KeylessTokens.keyPair.public)
    }

    private fun connect(): Any? {
        val promise = TestApp.call("KeylessModule", "connect", token)
        unit.connect()
        return TestApp.await(promise)
    }

    private fun stateEvents() = TestApp.events.filter { it.name == "onConnectionStateChange" }.map { (it.body as Map<*, *>)["state"] }

    @Test
    fun connectThenLockUnlockAndLocateReachTheUnit() {
        assertEquals(success, connect())
        assertEquals(success, TestApp.await(TestApp.call("KeylessModule", "lock", token)))
        assertEquals(success, TestApp.await(TestApp.call("KeylessModule", "unlock", token)))
        assertEquals(success, TestApp.await(TestApp.call("KeylessModule", "locate", token)))
        assertEquals(listOf(1 or 8 or 32, 1 or 4 or 64, 1 or 16), unit.commands)
    }

    @Test
    fun disconnectClosesTheLinkAndStatesArriveInOrder() {
        connect()
        TestApp.await(TestApp.call("KeylessModule", "lock", token))
        assertEquals(success, TestApp.await(TestApp.call("KeylessModule", "disconnect")))
        assertTrue(Shadow.extract<KeylessUnit.Server>(KeylessUnit.current).isClosed)
        assertEquals(listOf(1, 2, 3, 2, 4, 0), stateEvents().dropWhile { it == 0 })
    }

    @Test
    fun aBlankTokenIsRefusedWithoutTouchingTheManager() {
        assertEquals(mapOf("code" to 8, "message" to "argument error"), TestApp.await(TestApp.call("KeylessModule", "lock", " ")))
        assertEquals(emptyList<Any?>(), stateEvents())
        assertNull(KeylessUnit.current)
    }

    @Test
    fun refusedBluetoothPermissionResolvesCode4() {
        val permissions = arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(*permissions)
        val promise = TestApp.call("KeylessModule", "connect", token)
        val activity = TestApp.host.appContext.currentActivity!!
        assertEquals(permissions.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        activity.onRequestPermissionsResult(13, permissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals(mapOf("code" to 4, "message" to "Bluetooth permission not granted"), TestApp.await(promise))
        assertNull(KeylessUnit.current)
    }

    @Test
    fun theUnitsPortLockedFailureResolvesCode3AndOtherFailuresCode8() {
        connect()
        unit.failWith = listOf(3352 to 2)
        assertEquals(3, (TestApp.await(TestApp.call("KeylessModule", "lock", token)) as Map<*, *>)["code"])
        unit.failWith = listOf(3348 to 1)
        val result = TestApp.await(TestApp.call("KeylessModule", "lock", token)) as Map<*, *>
        assertEquals(8, result["code"])
        assertTrue(result["message"].toString().endsWith("code:3348 value:1"))
    }

    @Test
    fun aCommandSignedWithTheWrongKeyIsRefusedByTheUnit() {
        val otherKey = java.security.KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private
        val wrongToken = KeylessTokens.token(privateKey = java.util.Base64.getEncoder().encodeToString(otherKey.encoded))
        val promise = TestApp.call("KeylessModule", "locate", wrongToken)
        unit.connect()
        assertEquals(8, (TestApp.await(promise) as Map<*, *>)["code"])
        assertEquals(1, unit.rejectedPayloads)
        assertEquals(emptyList<Int>(), unit.commands)
    }

    @Test
    fun aSecondExecuteWhileOneRunsResolvesCode2() {
        connect()
        val first = TestApp.call("KeylessModule", "lock", token)
        assertEquals(2, (TestApp.await(TestApp.call("KeylessModule", "unlock", token)) as Map<*, *>)["code"])
        assertEquals(success, TestApp.await(first))
        assertEquals(listOf(1 or 8 or 32), unit.commands)
    }

    @Test
    fun aNewTokenDisconnectsTheOldManagerFirst() {
        connect()
        val oldServer = KeylessUnit.current
        val promise = TestApp.call("KeylessModule", "locate", KeylessTokens.token(loggingToken = KeylessTokens.jwt("fed-2")))
        assertTrue(Shadow.extract<KeylessUnit.Server>(oldServer).isClosed)
        val next = KeylessUnit(KeylessTokens.serviceId, KeylessTokens.keyPair.public)
        next.connect()
        assertEquals(success, TestApp.await(promise))
        assertEquals(listOf(1 or 16), next.commands)
        assertEquals(listOf(1, 2, 4, 0, 0, 1, 2, 3, 2), stateEvents().dropWhile { it == 0 })
    }
}
