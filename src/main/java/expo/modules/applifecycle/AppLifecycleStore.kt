/*
 * Keeps a weak handle to the first WebView in an activity's view tree and pushes background or
 * foreground state into its page as JavaScript. Events are dropped until captureWebView has stored
 * a WebView, and again once that WebView has been garbage collected. The weak reference lets the
 * view and its activity be freed.
 */
package expo.modules.applifecycle

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

object AppLifecycleStore {
  // WEBVIEW REFERENCE - written by captureWebView(), read by deliverBackgroundState()
  private val webViewRef = AtomicReference<WeakReference<WebView>?>(null)

  val webView: WebView?
    get() = webViewRef.get()?.get()

  fun captureWebView(activity: Activity) {
    val decor = activity.window.decorView
    val wv = findWebView(decor.rootView)
    if (wv != null) {
      webViewRef.set(WeakReference(wv))
      Log.d("DriveAppLifecycle", "captureWebView: captured Drive WebView")
    } else {
      Log.w("DriveAppLifecycle", "captureWebView: WebView not found in view hierarchy")
    }
  }

  // Depth-first search for the first WebView in the hierarchy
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

  fun deliverBackgroundState(isBackground: Boolean) {
    val wv = webViewRef.get()?.get()
    if (wv == null) {
      Log.w("DriveAppLifecycle", "deliverBackgroundState: WebView ref is null, event dropped")
      return
    }
    // Drop the event if the WebView has been detached by the time the post runs
    wv.post {
      if (wv.parent == null) {
        Log.w("DriveAppLifecycle", "deliverBackgroundState: WebView detached, dropping event")
        return@post
      }
      // Each page function is checked for existence and wrapped in its own try, so a missing or
      // throwing __rnSetBackground still lets the event dispatch run; JSONObject.quote gives a
      // quoted literal such as "appForeground".
      wv.loadUrl(
        "javascript:(function(){try{window.__rnSetBackground&&window.__rnSetBackground(${isBackground});}catch(e){}try{window.__rnDispatchAddinEvent&&window.__rnDispatchAddinEvent(${JSONObject.quote(if (isBackground) "appBackground" else "appForeground")},{isBackground:${isBackground}});}catch(e){}})();void(0);"
      )
    }
  }
}
