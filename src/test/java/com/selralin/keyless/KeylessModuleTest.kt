package com.selralin.keyless

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import com.selralin.androidCheckmate.TestApp
import com.selralin.keyless.manager.KeylessManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KeylessUnit.Server::class])
class KeylessModuleTest {
    private lateinit var unit: KeylessUnit
    private val token = KeylessTokens.token()
    private val success = mapOf("code" to -1, "message" to "success")

    @Before
    fun setUp() {
        KeylessManager.resetInstance()
        KeylessUnit.current = null
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        TestApp.start()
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
}
