package com.selralin.androidCheckmate

import android.Manifest
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import expo.modules.geolocationdrive.DriveKeepAliveService
import expo.modules.geolocationdrive.GeoBootReceiver
import expo.modules.geolocationdrive.GeoForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundAndGeolocationTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("GeoForegroundServicePrefs", Context.MODE_PRIVATE)

    /** The system starts the service the app asked for, with the intent it sent. */
    private fun <T : Service> runStartedService(type: Class<T>, running: T? = null): T {
        val intent = shadowOf(app).nextStartedService
        assertEquals(type.name, intent.component!!.className)
        return (running ?: Robolectric.buildService(type, intent).create().get()).apply { onStartCommand(intent, 0, 1) }
    }

    @Test
    fun keepAliveRunsInTheForegroundWithItsNotificationUntilStopped() {
        TestApp.start()
        TestApp.call("BackgroundExecution", "startKeepAlive")
        val service = runStartedService(DriveKeepAliveService::class.java)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("drive_keep_alive", notification.channelId)
        assertEquals("Fleetline", shadowOf(notification).contentTitle)
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        assertEquals("Fleetline", notifications.getNotificationChannel("drive_keep_alive").name)
        assertNull(notifications.getNotificationChannel("geo_tracking"))

        TestApp.call("BackgroundExecution", "stopKeepAlive")
        runStartedService(DriveKeepAliveService::class.java, service)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun withoutLocationPermissionThePageGetsPermissionDeniedAndNothingStarts() {
        val page = TestApp.showPage(TestApp.start().get())
        TestApp.call("ExpoGeolocationDrive", "captureWebView")
        TestApp.call("ExpoGeolocationDrive", "startGeolocation")
        TestApp.idle()
        assertEquals("javascript:window.__rnUpdateGeolocation({\"error\":{\"code\":1,\"message\":\"MODULE_GEOLOCATION_ERROR: PERMISSION_DENIED\"}});void(0);", TestApp.lastScript(page))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun positionsReachThePageWhileTheServiceRunsAndStopClearsTheFlag() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val page = TestApp.showPage(TestApp.start().get())
        TestApp.call("ExpoGeolocationDrive", "startGeolocation")
        val service = runStartedService(GeoForegroundService::class.java)
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        assertTrue(prefs.getBoolean("geo_service_active", false))

        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 43.65; longitude = -79.38; accuracy = 5f; speed = 12f; time = 1_700_000_000_000
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        TestApp.idle()
        val script = TestApp.lastScript(page)!!
        assertTrue(script, script.startsWith("javascript:window.__rnUpdateGeolocation({\"coords\":{\"latitude\":43.65,\"longitude\":-79.38,\"accuracy\":5"))
        assertTrue(script.contains("\"speed\":12") && script.contains("\"altitude\":null") && script.contains("\"timestamp\":1700000000000"))

        TestApp.call("ExpoGeolocationDrive", "stopGeolocation")
        runStartedService(GeoForegroundService::class.java, service)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(prefs.getBoolean("geo_service_active", true))
    }

    @Test
    fun afterABootTheServiceRestartsOnlyWhenItRanAndLocationIsStillAllowed() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        GeoBootReceiver().onReceive(app, boot)
        assertNull(shadowOf(app).nextStartedService)

        prefs.edit().putBoolean("geo_service_active", true).commit()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        GeoBootReceiver().onReceive(app, boot)
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(prefs.getBoolean("geo_service_active", true))

        prefs.edit().putBoolean("geo_service_active", true).commit()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        GeoBootReceiver().onReceive(app, boot)
        assertEquals(GeoForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
