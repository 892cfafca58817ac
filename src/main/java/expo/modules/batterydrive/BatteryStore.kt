package expo.modules.batterydrive

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference

// Holds a weak reference to the app's WebView so battery updates can be
// pushed into its JS context.
object BatteryStore {
    /**
     * The weak reference lets the WebView be collected when its activity goes; an atomic swap lets
     * a new capture replace it from any thread.
     */
    val webViewRef = AtomicReference<WeakReference<WebView>?>(null)

    fun captureWebView(activity: Activity) {
        // Depth-first search from the window root; the first WebView found is kept.
        val rootView = activity.window.decorView.rootView
        val webView = findWebView(rootView)
        if (webView != null) {
            webViewRef.set(WeakReference(webView))
            Log.d("DriveBattery", "captureWebView: captured Drive WebView")
        } else {
            // A failed capture leaves any earlier reference in place.
            Log.w("DriveBattery", "captureWebView: WebView not found in view hierarchy")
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

    // Deliver battery state to the WebView's JS context by calling
    // window.__rnUpdateBattery.
    fun deliverToWebView(isPlugged: Boolean, level: Int) {
        val webView = webViewRef.get()?.get()
        if (webView != null) {
            // Runs on the view's thread; the event is dropped if the WebView
            // no longer has a parent.
            webView.post {
                if (webView.parent != null) {
                    // The values are a Boolean and an Int, so the script text has no quotes to
                    // escape; void(0) stops loadUrl from replacing the page with the result.
                    val js = "javascript:window.__rnUpdateBattery($isPlugged,$level);void(0);"
                    webView.loadUrl(js)
                } else {
                    Log.w("DriveBattery", "deliverToWebView: WebView detached from window, dropping event")
                }
            }
        } else {
            Log.w("DriveBattery", "deliverToWebView: WebView ref is null, event dropped")
        }
    }
}
