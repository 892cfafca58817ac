package expo.modules.geolocationdrive

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference

// Holds a weak reference to the app's WebView so positions and location errors can be pushed
// into its JS context.
object GeoStore {
    /**
     * Weak, so the store does not keep a WebView alive after its activity is gone. Atomic, so
     * callers on any thread see the latest capture.
     */
    val webViewRef = AtomicReference<WeakReference<WebView>?>(null)

    fun captureWebView(activity: Activity) {
        // Keeps the first WebView found depth first, replacing any earlier capture. If none is
        // found, the previous capture stays.
        val webView = findWebView(activity.window.decorView.rootView)
        if (webView != null) {
            webViewRef.set(WeakReference(webView))
            Log.d("DriveGeo", "captureWebView: captured Drive WebView")
        } else {
            Log.w("DriveGeo", "captureWebView: WebView not found in view hierarchy")
        }
    }

    private fun findWebView(view: View): WebView? {
        if (view is WebView) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val found = findWebView(view.getChildAt(i))
                if (found != null) return found
            }
        }
        return null
    }

    // Calls window.__rnUpdateGeolocation with a JSON position or {"error":...} object; dropped
    // when no WebView is captured or it has been detached.
    fun deliverToWebView(json: String) {
        val webView = webViewRef.get()?.get() ?: run {
            Log.w("DriveGeo", "deliverToWebView: WebView ref is null, event dropped")
            return
        }
        // post runs on the WebView's thread. The parent check there catches a detach that happens
        // before the post runs.
        webView.post {
            if (webView.parent != null) {
                // json is spliced in as a JavaScript expression, so it must be a complete JSON
                // value. void(0) stops the page from being replaced by the result.
                webView.loadUrl("javascript:window.__rnUpdateGeolocation($json);void(0);")
            } else {
                Log.w("DriveGeo", "deliverToWebView: WebView detached from window, dropping event")
            }
        }
    }
}
