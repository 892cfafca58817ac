package com.selralin.androidCheckmate

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.ReactApplication
import expo.modules.kotlin.AppContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the app as a user would and reaches its modules as the JS app would: by name, through
 * the host. The page the JS shows is put in by [showPage].
 */
object TestApp {
    val host get() = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost
    val events: List<AppContext.Event> get() = host.appContext.events

    /** WorkManager as its test driver runs it; on a device androidx.startup starts it. */
    fun start(intent: Intent? = null): ActivityController<MainActivity> {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            RuntimeEnvironment.getApplication(),
            Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    fun call(module: String, function: String, vararg args: Any?): Any? = host.appContext.call(module, function, *args)

    /** Runs the main looper until the promise settles; returns its value or throws on rejection. */
    fun await(promise: Any?, seconds: Long = 10): Any? {
        val hostPromise = promise as AppContext.HostPromise
        val end = System.currentTimeMillis() + seconds * 1000
        while (!hostPromise.isSettled && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!hostPromise.isSettled) Thread.sleep(5)
        }
        hostPromise.rejection?.let { throw PromiseRejected(it.first, it.second) }
        return hostPromise.await(0)
    }

    class PromiseRejected(val code: String, message: String?) : Exception(message)

    /** The message the promise was rejected with, or null when it resolved. */
    fun rejection(promise: Any?): String? = try {
        await(promise)
        null
    } catch (e: PromiseRejected) {
        e.message
    }

    /** Shows a WebView as the activity's content, as the JS app's page would be. */
    fun showPage(activity: Activity): WebView {
        val page = WebView(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(page) })
        return page
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun lastScript(page: WebView): String? = shadowOf(page).lastLoadedUrl
}
