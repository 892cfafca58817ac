package expo.modules.ioxusb

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference

/**
 * Bridges native USB events into the page by running script in the captured WebView.
 */
internal object IoxStore {

  // Holds a WeakReference<WebView> so the store does not keep the WebView alive.
  private val webViewRef = AtomicReference<WeakReference<WebView>?>(null)

  /**
   * Call after the view hierarchy exists; an earlier call logs a warning and leaves any previous
   * reference in place.
   */
  fun captureWebView(activity: Activity) {
    val decorView = activity.window.decorView
    val rootView = decorView.rootView
    val webView = findWebView(rootView)
    if (webView != null) {
      webViewRef.set(WeakReference(webView))
      Log.d("IoxStore", "captureWebView: WebView captured")
    } else {
      Log.w("IoxStore", "captureWebView: WebView not found in view hierarchy")
    }
  }

  internal fun setWebViewForTest(wv: WebView?) {
    webViewRef.set(if (wv != null) WeakReference(wv) else null)
  }

  // Tries to find the first instance of a WebView in the view hierarchy.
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

  fun deliverAttached(attached: Boolean) {
    // A reference that was never captured and one already collected both drop the event silently
    // after a log line.
    val ref = webViewRef.get() ?: run {
      Log.w("IoxStore", "deliverAttached: WebView ref is null, event dropped")
      return
    }
    val webView = ref.get() ?: run {
      Log.w("IoxStore", "deliverAttached: WebView ref is null, event dropped")
      return
    }
    // The WebView may have been removed from the hierarchy by the time the
    // posted block runs on the UI thread.
    webView.post {
      if (webView.parent == null) {
        Log.w("IoxStore", "deliverAttached: WebView detached, event dropped")
        return@post
      }
      // The boolean is written as the literal true or false in the script.
      val js = "window.__rnIoxAttached($attached);"
      webView.evaluateJavascript(js, null)
    }
  }

  fun deliverToWebView(json: String) {
    val ref = webViewRef.get() ?: run {
      Log.w("IoxStore", "deliverToWebView: WebView ref is null, event dropped")
      return
    }
    val webView = ref.get() ?: run {
      Log.w("IoxStore", "deliverToWebView: WebView ref is null, event dropped")
      return
    }
    // Same as deliverAttached: the WebView may have been detached by the
    // time the posted block runs on the UI thread.
    webView.post {
      if (webView.parent == null) {
        Log.w("IoxStore", "deliverToWebView: WebView detached, event dropped")
        return@post
      }
      // The json text is inserted into the script as written, so it must be a valid JavaScript
      // expression.
      val js = "window.__rnIoxData($json);"
      webView.evaluateJavascript(js, null)
    }
  }
}
