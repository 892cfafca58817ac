package expo.modules.nativewebview

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

/**
 * Encapsulates evaluate-resolution and dispatch logic for NativeWebViewModule.
 */
object NativeWebViewStore {
  /**
   * The returned Boolean is whatever post returns; resolution and evaluation happen later inside
   * the posted task, so their failures never reach the caller.
   */
  fun evaluate(
    reactTag: Int,
    script: String,
    post: (Runnable) -> Boolean,
    resolve: (Int) -> View?
  ): Boolean {
    // Everything below runs on the thread behind post, which is why view lookup is done here
    // rather than before queuing.
    return post {
      try {
        // The tag is resolved when the task runs, so a view removed between the call and the task
        // gives null and is logged as view_not_found.
        val resolvedView = resolve(reactTag)
        // Either the tagged view is the WebView itself or a container whose first child is
        val webView = when (resolvedView) {
          is WebView -> resolvedView
          is ViewGroup -> resolvedView.getChildAt(0) as? WebView
          else -> null
        }

        if (webView != null) {
          webView.evaluateJavascript(script, null)
          return@post
        }

        // A non-null view that is neither a WebView nor a container holding one at index 0 is
        // reported as not_webview.
        val reason = if (resolvedView == null) "view_not_found" else "not_webview"
        Log.w("DriveNativeWebView", "evaluateScript: script dropped reactTag=$reactTag reason=$reason")
      } catch (_: Exception) {
        Log.w("DriveNativeWebView", "evaluateScript: script dropped reactTag=$reactTag reason=resolution_or_evaluation_failed")
      }
    }
  }
}
