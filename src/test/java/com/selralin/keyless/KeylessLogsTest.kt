package com.selralin.keyless

import android.Manifest
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.selralin.androidCheckmate.TestApp
import com.selralin.keyless.logging.LogCollectorSeverity
import com.selralin.keyless.logging.logstore.LogEntry
import com.selralin.keyless.logging.logstore.LogsDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KeylessUnit.Server::class])
class KeylessLogsTest {
    private val service = LogIngestionService()
    private val app get() = RuntimeEnvironment.getApplication()
    private val loggingToken = KeylessTokens.jwt("fed-7")
    private val connected = "Successful connection established with keyless device"

    @Before
    fun setUp() {
        System.setProperty("keyless.logIngestionServiceUrl", service.url)
        KeylessUnit.startApp()
    }

    @After
    fun tearDown() {
        service.close()
        System.clearProperty("keyless.logIngestionServiceUrl")
    }

    private fun connect() {
        val promise = TestApp.call("KeylessModule", "connect", KeylessTokens.token(loggingToken = loggingToken))
        KeylessUnit(KeylessTokens.serviceId, KeylessTokens.keyPair.public).connect()
        TestApp.await(promise)
    }

    private fun entries(): List<LogEntry> =
        Executors.newSingleThreadExecutor().submit<List<LogEntry>> { LogsDatabase.getInstance(app).logEntryDao().getAll() }.get()

    private fun <T : Any> waitFor(what: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            what()?.let { return it }
            TestApp.idle()
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun runUploadWorker() {
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("KeylessLogUploadWork").get().single { it.state == WorkInfo.State.ENQUEUED }
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        driver.setAllConstraintsMet(work.id)
        driver.setPeriodDelayMet(work.id)
    }

    @Test
    fun logLinesLandInTheStoreWithTheirFields() {
        connect()
        val entry = waitFor { entries().firstOrNull { it.message == connected } }
        assertEquals("KeylessClient", entry.sourceContext)
        assertEquals("fed-7", entry.federation)
        assertEquals("G9A1B2C3D4E5", entry.deviceSerialNumber)
        assertEquals("vk-42", entry.virtualKeyId)
        assertEquals("connected", entry.bleConnectionState)
        assertEquals(LogCollectorSeverity.INFORMATION, entry.severity)
        assertNotNull(entry.sessionId)
        assertNotNull(entry.elapsedTimeNanos)
        assertTrue(entry.uniqueMobileDeviceId.matches(Regex("[0-9a-f-]{36}")))
        assertTrue(entry.hostApplication!!.startsWith(app.packageName))
    }

    @Test
    fun theUploadWorkerSendsTheStoredLogsGzippedAndEmptiesTheStore() {
        connect()
        waitFor { entries().firstOrNull { it.message == connected } }
        runUploadWorker()
        val upload = waitFor { service.uploads.firstOrNull() }
        assertEquals("Bearer $loggingToken", upload.headers["authorization"])
        assertTrue(upload.logs.any { it.getString("message") == connected && it.getJSONObject("attributes").getString("Federation") == "fed-7" })
        waitFor { if (entries().isEmpty()) Unit else null }
    }

    @Test
    fun aRefusedUploadKeepsTheBatch() {
        service.status = 500
        connect()
        val stored = waitFor { entries().takeIf { list -> list.any { it.message == connected } } }.size
        runUploadWorker()
        waitFor { service.requests.takeIf { it > 0 } }
        assertTrue(entries().size >= stored)
        assertEquals(0, service.uploads.size)
    }

    @Test
    fun aVersion1LogDatabaseOpensAfterMigration() {
        val file = app.getDatabasePath("keyless-sdk-logs").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE log_entry_table (id TEXT NOT NULL, timestamp INTEGER NOT NULL, message TEXT NOT NULL, severity INTEGER NOT NULL, unique_mobile_device_id TEXT NOT NULL, virtual_key_id TEXT, source_context TEXT, hardware_model TEXT, keyless_sdk_version TEXT, os TEXT, os_version TEXT, ble_connection_state TEXT, context_id TEXT, thread_id INTEGER, session_id TEXT, log_type TEXT NOT NULL, time_to_execute_ms TEXT, time_to_connect_ms TEXT, error TEXT, keyless_operations TEXT, connection_manager_state TEXT, outgoing_command_state TEXT, transport_state TEXT, ble_socket_state TEXT, executionTime TEXT, hostApplication TEXT, federation TEXT, PRIMARY KEY(id))")
            db.execSQL("CREATE INDEX idx_log_entry_timestamp ON log_entry_table (timestamp)")
            db.execSQL("INSERT INTO log_entry_table (id, timestamp, message, severity, unique_mobile_device_id, log_type) VALUES ('old', 1, 'from version 1', 9, 'device', 'System')")
            db.version = 1
        }
        val entry = entries().single()
        assertEquals("from version 1", entry.message)
        assertNull(entry.deviceSerialNumber)
        assertNull(entry.elapsedTimeNanos)
    }
}
