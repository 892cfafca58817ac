/*
 * Holds a weak handle to the first WebView found in an activity's view tree and turns JavaScript
 * calls on it into blocking requests. captureWebView must run first, since every other call reads
 * the stored WebView. requestHOS tags each JS call with a random callId and parks a future in a
 * shared map. It then waits until deliverHosResponse completes that future or the timeout passes.
 * injectIdentityEvent sends a one-way event without waiting.
 */
package expo.modules.opencab

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

object OpenCabStore {
  private const val LOG_TAG = "OpenCabStore"
  private const val HOS_REQUEST_TIMEOUT_SECONDS = 30L

  /**
   * Both the inner reference and its WebView can be null, so every reader checks both.
   */
  val webViewRef = AtomicReference<WeakReference<WebView>?>(null)
  /**
   * requestHOS adds each entry and removes it in its finally block; deliverHosResponse only
   * completes it, so a response that arrives after removal is just logged.
   */
  private val pendingHosRequests = ConcurrentHashMap<String, CompletableFuture<String>>()

  fun captureWebView(activity: Activity) {
    val rootView = activity.window.decorView.rootView
    val wv = findWebView(rootView)
    if (wv != null) {
      webViewRef.set(WeakReference(wv))
      Log.d(LOG_TAG, "captureWebView: captured Drive WebView")
    } else {
      Log.w(LOG_TAG, "captureWebView: WebView not found in view hierarchy")
    }
  }

  /**
   * Depth-first in child order: the first WebView reached wins, even if the tree holds several.
   */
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

  /**
   * Synchronously requests HOS data for the given version from the Drive WebView.
   * Calls into JS via WebView.loadUrl("javascript:window.__rnOpenCabRequestHOS(...)")
   * and waits for the answer passed to [deliverHosResponse].
   * Returns the response, or null if the WebView is not ready or the request times out.
   */
  fun requestHOS(version: String): String? {
    val wv = webViewRef.get()?.get()
    if (wv == null || wv.parent == null) {
      Log.w(LOG_TAG, "requestHOS: WebView not ready, returning null for default HOS")
      return null
    }

    val callId = UUID.randomUUID().toString()
    val future = CompletableFuture<String>()
    pendingHosRequests[callId] = future

    // WebView methods must be called on the UI thread.
    wv.post {
      if (wv.parent != null) {
        wv.loadUrl("javascript:window.__rnOpenCabRequestHOS(${escapeJsString(version)},${escapeJsString(callId)});void(0);")
      } else {
        Log.w(LOG_TAG, "requestHOS: WebView detached, completing future with null")
        // Completes with an empty string, so the caller gets "" at once instead of waiting for the
        // timeout.
        pendingHosRequests.remove(callId)?.complete("")
      }
    }

    // Blocks the calling thread; on the UI thread the posted block cannot run until this returns,
    // so the full 30 seconds would pass.
    return try {
      future.get(HOS_REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS).also { _ ->
        Log.d(LOG_TAG, "requestHOS: received HOS response for callId=$callId")
      }
    } catch (e: Exception) {
      Log.e(LOG_TAG, "requestHOS: timeout or error for callId=$callId: ${e.message}")
      null
    } finally {
      pendingHosRequests.remove(callId)
    }
  }

  fun deliverHosResponse(callId: String, data: String) {
    val future = pendingHosRequests[callId]
    if (future != null) {
      future.complete(data)
    } else {
      Log.w(LOG_TAG, "deliverHosResponse: no pending request for callId=$callId")
    }
  }

  fun injectIdentityEvent(action: Int) {
    val wv = webViewRef.get()?.get() ?: return
    wv.post {
      if (wv.parent != null) {
        wv.loadUrl("javascript:window.__rnOpenCabEvent($action);void(0);")
      }
    }
  }

  /**
   * Backslashes are doubled before quotes are escaped, so added backslashes are not doubled again;
   * a'b becomes 'a\'b'.
   */
  private fun escapeJsString(s: String): String {
    return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'"
  }
}
