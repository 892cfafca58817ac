package expo.modules.applifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.facebook.react.ReactActivity

/**
 * Keeps the app's page running while its ReactActivity is in the background: each time the
 * activity pauses or stops, its WebViews are resumed and their timers kept going.
 */
class KeepPageVisible : Application.ActivityLifecycleCallbacks {
  /**
   * Both pause and stop are hooked, so whichever comes last leaves the WebViews running.
   */
  override fun onActivityPaused(activity: Activity) = keepRunning(activity)
  override fun onActivityStopped(activity: Activity) = keepRunning(activity)

  private fun keepRunning(activity: Activity) {
    if (activity !is ReactActivity) return
    webViews(activity.window.decorView).forEach {
      it.onResume()
      // resumeTimers is process-wide. It resumes JavaScript timers for every WebView, not only
      // this one.
      it.resumeTimers()
    }
  }

  /**
   * Walks the whole view tree depth first and collects every WebView, nested ones included.
   */
  private fun webViews(view: View): List<WebView> = when (view) {
    is WebView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
    else -> emptyList()
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
  override fun onActivityStarted(activity: Activity) {}
  override fun onActivityResumed(activity: Activity) {}
  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
  override fun onActivityDestroyed(activity: Activity) {}
}
