package com.selralin.androidCheckmate

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import expo.modules.systemoverlay.SystemOverlayModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OverlayPipAndBackTest {
    private val windowViews: List<View>
        get() = Shadow.extract<ShadowWindowManagerImpl>(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE)).views

    private fun overlays() = windowViews.filterIsInstance<WebView>()

    private fun closedIds() = TestApp.events.filter { it.name == "onOverlayClosed" }.map { (it.body as Map<*, *>)["id"] }

    @After
    fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)

    @Test
    fun overlayPermissionIsCheckedAndAskedForWithTheAnswerOnReturn() {
        val controller = TestApp.start()
        ShadowSettings.setCanDrawOverlays(false)
        assertEquals(false, TestApp.await(TestApp.call("systemOverlay", "checkPermission")))
        val promise = TestApp.call("systemOverlay", "requestPermission")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(controller.get()).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        controller.pause().resume()
        assertEquals(true, TestApp.await(promise))
        assertEquals(true, TestApp.await(TestApp.call("systemOverlay", "requestPermission")))
    }

    @Test
    fun displayShowsTheOverlayAndClosesItOnTouchBackOrANewerOne() {
        TestApp.start()
        ShadowSettings.setCanDrawOverlays(false)
        assertEquals("Permission is not granted", TestApp.rejection(TestApp.call("systemOverlay", "display", "<p>hi</p>", null, null)))
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals("Html is required", TestApp.rejection(TestApp.call("systemOverlay", "display", " ", null, null)))

        val first = TestApp.await(TestApp.call("systemOverlay", "display", "<p>1</p>", null, null)) as String
        val firstView = overlays().single() as WebView
        val second = TestApp.await(TestApp.call("systemOverlay", "display", "<p>2</p>", null, 5_000)) as String
        assertEquals(listOf<Any?>(first), closedIds())
        assertTrue(shadowOf(firstView).wasDestroyCalled())

        overlays().single().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertEquals(listOf<Any?>(first, second), closedIds())
        assertTrue(overlays().isEmpty())

        val third = TestApp.await(TestApp.call("systemOverlay", "display", "<p>3</p>", null, null)) as String
        // The WebView's own key handling is the browser engine's part; the overlay's key listener
        // gets the back key as the engine hands it on.
        val view = overlays().single()
        val listenerInfo = View::class.java.getDeclaredMethod("getListenerInfo").apply { isAccessible = true }.invoke(view)
        val keyListener = listenerInfo.javaClass.getDeclaredField("mOnKeyListener").apply { isAccessible = true }.get(listenerInfo) as View.OnKeyListener
        keyListener.onKey(view, KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals(third, closedIds().last())
    }

    @Test
    fun anOverlayClosesItselfAfterTheClampedDuration() {
        assertEquals(20_000L, SystemOverlayModule.clampDuration(null))
        assertEquals(5_000L, SystemOverlayModule.clampDuration(5_000))
        assertEquals(40_000L, SystemOverlayModule.clampDuration(50_000))
        assertEquals(40_000L, SystemOverlayModule.clampDuration(-1))

        TestApp.start()
        ShadowSettings.setCanDrawOverlays(true)
        val id = TestApp.await(TestApp.call("systemOverlay", "display", "<p>x</p>", null, null))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(19_000))
        assertTrue(closedIds().isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
        assertEquals(listOf(id), closedIds())
    }

    @Test
    fun pipIsEnteredOnLeaveOnceEnabledWithContentAndRefreshesItsPage() {
        val controller = TestApp.start()
        val activity = controller.get()
        val page = TestApp.showPage(activity)
        assertEquals(true, TestApp.await(TestApp.call("HosPip", "isSupported")))
        TestApp.await(TestApp.call("HosPip", "setEnabled", true))
        TestApp.await(TestApp.call("HosPip", "setUserName", "driver1"))
        TestApp.await(TestApp.call("HosPip", "updateContent", "<p>11h left</p>"))
        TestApp.idle()
        val pip = activity.window.decorView.findViewWithTag<WebView>("HosPipWebView")
        assertEquals(View.INVISIBLE, pip.visibility)
        assertEquals("<p>11h left</p>", shadowOf(pip).lastLoadDataWithBaseURL.data)

        controller.userLeaving()
        assertFalse(activity.isInPictureInPictureMode)
        // The browser engine reports the loaded content.
        shadowOf(pip).webViewClient.onPageFinished(pip, null)
        controller.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)

        activity.onPictureInPictureModeChanged(true, Configuration())
        TestApp.idle()
        assertEquals(mapOf("isInPip" to true), TestApp.events.last { it.name == "onPipModeChanged" }.body)
        assertEquals(View.VISIBLE, pip.visibility)
        assertTrue(TestApp.lastScript(page)!!.contains("getMinAvailabilityHtml"))
        page.loadUrl("about:blank")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertTrue(TestApp.lastScript(page)!!.contains("\"driver1\""))

        activity.onPictureInPictureModeChanged(false, Configuration())
        TestApp.idle()
        assertEquals(mapOf("isInPip" to false), TestApp.events.last { it.name == "onPipModeChanged" }.body)
        assertNull(pip.parent)

        TestApp.await(TestApp.call("HosPip", "setEnabled", false))
        TestApp.idle()
        assertTrue(shadowOf(pip).wasDestroyCalled())
    }

    @Test
    fun backMovesTheTaskBackOnAndroidROrOlderAndFinishesOnLaterVersions() {
        val activity = TestApp.start().get()
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertFalse(activity.isFinishing)

        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
