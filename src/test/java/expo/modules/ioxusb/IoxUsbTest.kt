/*
 * Runs the IoxUsb module under Robolectric against an IoxAccessory whose descriptor is a
 * pseudo-terminal fed by a separate process, so the tests poll for results. Each test plugs in a
 * fresh accessory, starts the test app with a page and calls captureWebView. Events sent to JS are
 * read from TestApp.events, and script run on the page is read from the WebView shadow. The tests
 * cover connecting and readings, skipped malformed frames, unplug and retry, and the permission
 * request.
 */
package expo.modules.ioxusb

import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import com.selralin.androidCheckmate.TestApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import java.time.Duration

/**
 * With this shadow, openAccessory opens the terminal of IoxAccessory.current, and
 * requestPermission records the PendingIntent instead of prompting.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [IoxAccessory.Manager::class])
class IoxUsbTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val usb get() = Shadow.extract<IoxAccessory.Manager>(app.getSystemService(UsbManager::class.java))
    private lateinit var accessory: IoxAccessory
    private lateinit var page: WebView
    private val reading = IoxAccessory.Reading(
        secondsSince2002 = 700_000_000, latitude = 43.6532, longitude = -79.3832, speedKmh = 88, rpm = 1500, status = 0x05,
        odometerKm = 123456.7, tripOdometerKm = 12.3, engineHours = 4321.5, tripSeconds = 3600, vehicleId = 77, driverId = 42, serialNumber = "G9A1B2C3D4E5"
    )

    @Before
    fun setUp() {
        accessory = plugIn()
        page = TestApp.showPage(TestApp.start().get())
        TestApp.call("IoxUsb", "captureWebView")
    }

    /**
     * The third and fourth tests replace accessory, so this closes whichever one was plugged in
     * last.
     */
    @After
    fun tearDown() = accessory.close()

    /**
     * current is set first because Manager.openAccessory reads it; the requests left by an earlier
     * accessory are cleared.
     */
    private fun plugIn(grant: Boolean = true) = IoxAccessory().also {
        IoxAccessory.current = it
        IoxAccessory.permissionRequests.clear()
        usb.setAttachedUsbAccessory(it.accessory)
        if (grant) usb.grantPermission(it.accessory) else usb.revokePermission(it.accessory, app.packageName)
    }

    private fun attachedEvents() = TestApp.events.filter { it.name == "onConnectionState" }.map { (it.body as Bundle).getBoolean("attached") }
    private fun deviceEvents() = TestApp.events.filter { it.name == "onDeviceEvent" }.map { it.body as Bundle }

    /**
     * Polls for up to ten seconds and runs pending main-looper work on each turn, because the
     * accessory's bytes arrive on other threads. check throws IllegalStateException with the
     * message "timed out" once time runs out.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun theAccessoryConnectsHandshakesAndItsReadingsReachJsAndThePage() {
        TestApp.call("IoxUsb", "startListening")
        waitUntil { attachedEvents() == listOf(true) }
        assertEquals("window.__rnIoxAttached(true);", shadowOf(page).lastEvaluatedJavascript)

        accessory.sendReading(reading)
        waitUntil { deviceEvents().size == 1 }
        val event = deviceEvents().single()
        // secondsSince2002 of 700,000,000 must come back as this UTC instant.
        assertEquals("2024-03-07T20:26:40Z", event.getString("dateTime"))
        assertEquals(43.6532, event.getDouble("latitude"), 1e-4)
        assertEquals(-79.3832, event.getDouble("longitude"), 1e-4)
        assertEquals(88.0, event.getDouble("roadSpeed"), 0.0)
        assertEquals(1500.0, event.getDouble("rpm"), 0.0)
        assertEquals("05", event.getString("status"))
        // odometerKm travels as tenths: 123456.7 is sent as 1234567, so the value is compared
        // within 0.01.
        assertEquals(123456.7, event.getDouble("odometer"), 0.01)
        assertEquals(4321.5, event.getDouble("engineHours"), 0.01)
        assertEquals(3600L, event.getLong("tripDuration"))
        assertEquals("77", event.getString("vehicleId"))
        assertEquals("42", event.getString("driverId"))
        assertEquals("G9A1B2C3D4E5", event.getString("serialNumber"))
        val script = shadowOf(page).lastEvaluatedJavascript
        // Only the start of the JSON and a rawData prefix are matched, so the key order and the
        // later fields go unchecked.
        assertTrue(script.startsWith("window.__rnIoxData({\"dateTime\":\"2024-03-07T20:26:40Z\",\"latitude\":43.653"))
        assertTrue(script.contains("\"rawData\":[0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,71,57,65"))
    }

    @Test
    fun malformedFramesAreSkippedAndAReHandshakeIsNotAnnouncedAgain() {
        TestApp.call("IoxUsb", "startListening")
        waitUntil { attachedEvents() == listOf(true) }
        val good = buildFrame(DEVICE_MESSAGE_TYPE, accessory.payload(reading))
        // Three inputs that must not become events: a frame with its second-to-last byte altered,
        // one with a 51-byte payload, and a repeated handshake.
        accessory.send(good.copyOf().also { it[it.size - 2] = (it[it.size - 2] + 1).toByte() })
        accessory.send(buildFrame(DEVICE_MESSAGE_TYPE, accessory.payload(reading).copyOf(51)))
        accessory.send(HANDSHAKE_BYTES)
        // A second frame from the app after the repeated handshake shows the module has read past
        // the bad frames before the good one is sent.
        waitUntil { accessory.received.size == 2 }
        accessory.send(good)
        waitUntil { deviceEvents().isNotEmpty() }
        // Only the good frame yields an event, and the repeated handshake adds no second attached
        // notice.
        assertEquals(1, deviceEvents().size)
        assertEquals(listOf(true), attachedEvents())
    }

    @Test
    fun unpluggingDisconnectsThenTheClientRetriesAndStopListeningCloses() {
        TestApp.call("IoxUsb", "startListening")
        waitUntil { attachedEvents() == listOf(true) }
        accessory.close()
        waitUntil { attachedEvents() == listOf(true, false) }
        assertEquals("window.__rnIoxAttached(false);", shadowOf(page).lastEvaluatedJavascript)

        accessory = plugIn()
        // idleFor moves the main looper's clock on one second, running work posted with a delay up
        // to then, such as the client's retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitUntil { attachedEvents() == listOf(true, false, true) }

        TestApp.call("IoxUsb", "stopListening")
        assertEquals(listOf(true, false, true, false), attachedEvents())
        val module = TestApp.host.appContext.module<IoxUsbModule>("IoxUsb")
        // Reads the private accessoryPfd field by reflection; null shows the module let go of the
        // descriptor.
        assertEquals(null, IoxUsbModule::class.java.getDeclaredField("accessoryPfd").apply { isAccessible = true }.get(module))
    }

    @Test
    fun withoutPermissionTheRequestGoesOutAndTheAnswerDecides() {
        accessory.close()
        accessory = plugIn(grant = false)
        TestApp.call("IoxUsb", "startListening")
        val request = IoxAccessory.permissionRequests.single()
        // Answers the recorded PendingIntent with a denial, as the system would after the user
        // declines.
        request.send(app, 0, Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(emptyList<Boolean>(), attachedEvents())
        assertEquals(0, accessory.syncs)
        // Counts the receivers still registered for the module's permission action; 0 shows none
        // is left after an answer.
        val permissionReceivers = { shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction("com.selralin.drive.action.USB_PERMISSION") } }
        assertEquals(0, permissionReceivers())

        // The next attach notice starts a new attempt, and this time the user grants it.
        Robolectric.buildActivity(UsbConnectionActivity::class.java).create()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // last() picks the request from the new attempt, because the denied one stays in the list.
        IoxAccessory.permissionRequests.last().send(app, 0, Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        waitUntil { attachedEvents() == listOf(true) }
        assertEquals(0, permissionReceivers())
    }
}
