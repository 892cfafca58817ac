package com.selralin.androidCheckmate

import android.content.Intent
import android.net.Uri
import android.os.BatteryManager
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceStateModulesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun appLifecycleGivesTheLaunchUrlOnceAndTellsThePageItsBackgroundState() {
        TestApp.start(Intent(Intent.ACTION_VIEW, Uri.parse("fleetapp://opencab/manage")))
        assertEquals("fleetapp://opencab/manage", TestApp.call("AppLifecycleModule", "takeLaunchUrl"))
        assertNull(TestApp.call("AppLifecycleModule", "takeLaunchUrl"))

        val activity = TestApp.host.appContext.currentActivity!!
        val page = TestApp.showPage(activity)
        TestApp.call("AppLifecycleModule", "captureWebView")
        TestApp.call("AppLifecycleModule", "deliverBackgroundState", true)
        TestApp.idle()
        val script = TestApp.lastScript(page)!!
        assertTrue(script.contains("window.__rnSetBackground(true)"))
        assertTrue(script.contains("window.__rnDispatchAddinEvent(\"appBackground\",{isBackground:true})"))

        (page.parent as FrameLayout).removeView(page)
        TestApp.call("AppLifecycleModule", "deliverBackgroundState", false)
        TestApp.idle()
        assertEquals(script, TestApp.lastScript(page))
    }

    @Test
    fun aLauncherStartHasNoLaunchUrlAndThePageKeepsRunningInTheBackground() {
        val controller = TestApp.start(Intent(Intent.ACTION_MAIN))
        assertNull(TestApp.call("AppLifecycleModule", "takeLaunchUrl"))
        val page = TestApp.showPage(controller.get())
        controller.pause().stop()
        assertTrue(shadowOf(page).wasOnResumeCalled())
    }

    private fun batteryIntent(level: Int, scale: Int, plugged: Int) = Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)

    @Test
    fun batteryStatusComesFromTheStickyBroadcastAndMonitoringReachesJsAndThePage() {
        TestApp.start()
        assertEquals(mapOf("isPlugged" to false, "level" to 100), TestApp.await(TestApp.call("BatteryModule", "getBatteryStatus")))
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(batteryIntent(50, 200, BatteryManager.BATTERY_PLUGGED_USB))
        assertEquals(mapOf("isPlugged" to true, "level" to 25), TestApp.await(TestApp.call("BatteryModule", "getBatteryStatus")))

        val page = TestApp.showPage(TestApp.host.appContext.currentActivity!!)
        TestApp.call("BatteryModule", "captureWebView")
        TestApp.call("BatteryModule", "startMonitoring")
        TestApp.call("BatteryModule", "startMonitoring")
        app.sendBroadcast(batteryIntent(30, 100, 0))
        TestApp.idle()
        val events = TestApp.events.filter { it.name == "onBatteryStatusChange" }
        // Registering gets the sticky status at once; a second start adds no second receiver.
        assertEquals(listOf(mapOf("isPlugged" to true, "level" to 25), mapOf("isPlugged" to false, "level" to 30)), events.map { it.body })
        assertEquals("javascript:window.__rnUpdateBattery(false,30);void(0);", TestApp.lastScript(page))

        TestApp.call("BatteryModule", "stopMonitoring")
        app.sendBroadcast(batteryIntent(90, 100, 0))
        TestApp.idle()
        assertEquals(2, TestApp.events.count { it.name == "onBatteryStatusChange" })
        assertEquals("javascript:window.__rnUpdateBattery(false,30);void(0);", TestApp.lastScript(page))
    }

    @Test
    fun connectivityReachesThePageWithTheTypeQuoted() {
        TestApp.start()
        val page = TestApp.showPage(TestApp.host.appContext.currentActivity!!)
        TestApp.call("ConnectivityModule", "captureWebView")
        TestApp.call("ConnectivityModule", "deliverConnectivity", true, "wifi", null)
        TestApp.idle()
        assertEquals("javascript:window.__rnUpdateConnectivity(true,\"wifi\",null);void(0);", TestApp.lastScript(page))
        TestApp.call("ConnectivityModule", "deliverConnectivity", false, "x\");alert(1);(\"", false)
        TestApp.idle()
        assertEquals("javascript:window.__rnUpdateConnectivity(false,\"x\\\");alert(1);(\\\"\",false);void(0);", TestApp.lastScript(page))
    }

    @Test
    fun evaluateScriptRunsInTheTaggedWebViewOrAContainersFirstChild() {
        TestApp.start()
        val activity = TestApp.host.appContext.currentActivity!!
        val direct = WebView(activity).apply { id = 41 }
        val nested = WebView(activity)
        val container = FrameLayout(activity).apply { id = 42; addView(nested) }
        activity.setContentView(FrameLayout(activity).apply { addView(direct); addView(container); addView(FrameLayout(activity).apply { id = 43 }) })

        assertEquals(true, TestApp.call("NativeWebViewModule", "evaluateScript", 41, "a()"))
        TestApp.call("NativeWebViewModule", "evaluateScript", 42, "b()")
        TestApp.call("NativeWebViewModule", "evaluateScript", 43, "c()")
        TestApp.call("NativeWebViewModule", "evaluateScript", 99, "d()")
        TestApp.idle()
        assertEquals("a()", shadowOf(direct).lastEvaluatedJavascript)
        assertEquals("b()", shadowOf(nested).lastEvaluatedJavascript)
    }

    @Test
    fun keepAwakeSetsAndClearsTheScreenOnFlag() {
        TestApp.start()
        val window = TestApp.host.appContext.currentActivity!!.window
        TestApp.call("ScreenModule", "keepAwake", true)
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        TestApp.call("ScreenModule", "keepAwake", false)
        assertEquals(0, window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun clearAllResolvesOnceTheCookiesAreGone() {
        TestApp.start()
        CookieManager.getInstance().setCookie("https://fleet.example", "session=1")
        assertNull(TestApp.await(TestApp.call("CookieCleaner", "clearAll")))
        assertNull(CookieManager.getInstance().getCookie("https://fleet.example"))
    }
}
