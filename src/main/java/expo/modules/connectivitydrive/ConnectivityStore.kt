/*
 * Keeps one captured WebView for the process and pushes connectivity updates into its page as
 * JavaScript calls. captureWebView has to run first to fill webViewRef, which deliverToWebView
 * reads; until then every update is dropped. The weak reference lets the WebView be collected once
 * nothing else holds it.
 */
package expo.modules.connectivitydrive

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONObject

object ConnectivityStore {
    val webViewRef = AtomicReference<WeakReference<WebView>?>(null)

    fun captureWebView(activity: Activity) {
        val decorView = activity.window.decorView
        // Depth-first search from the root view; with several WebViews only the first in child
        // order is kept, and a later capture replaces an earlier one.
        val webView = findWebView(decorView.rootView)
        if (webView != null) {
            webViewRef.set(WeakReference(webView))
            Log.d("DriveConnectivity", "captureWebView: captured Drive WebView")
        } else {
            Log.w("DriveConnectivity", "captureWebView: WebView not found in view hierarchy")
        }
    }

    private fun findWebView(view: View): WebView? {
        if (view is WebView) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val result = findWebView(view.getChildAt(i))
                if (result != null) return result
            }
        }
        return null
    }

    // Dispatches the update on the WebView's thread; the event is dropped if the WebView has been detached.
    fun deliverToWebView(online: Boolean, type: String, isInternetReachable: Boolean?) {
        val webView = webViewRef.get()?.get() ?: run {
            Log.w("DriveConnectivity", "deliverToWebView: WebView ref is null, event dropped")
            return
        }
        val reachable = isInternetReachable?.toString() ?: "null"
        // Quoting makes type a JavaScript string literal, so a call reads like
        // __rnUpdateConnectivity(true,"wifi",null) when reachability is unknown.
        val safeType = JSONObject.quote(type)

        webView.post {
            if (webView.parent != null) {
                webView.loadUrl("javascript:window.__rnUpdateConnectivity($online,$safeType,$reachable);void(0);")
            } else {
                Log.w("DriveConnectivity", "deliverToWebView: WebView detached from window, dropping event")
            }
        }
    }
}
