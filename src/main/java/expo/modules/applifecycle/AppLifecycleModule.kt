package expo.modules.applifecycle

import android.util.Log
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * AppLifecycleModule - exposes the recorded launch URL and the WebView
 * background/foreground delivery to JS.
 */
class AppLifecycleModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("AppLifecycleModule")

    // Returns the recorded launch URL and clears it
    Function<Any?>("takeLaunchUrl") { LaunchUrlRecorder.takeUrl() }

    // Looks up the WebView in the current activity's view hierarchy and keeps a weak reference to it
    Function<Any?>("captureWebView") {
      // currentActivity can be null before an activity is attached or after it is gone. In that
      // case nothing is searched, and any earlier WebView reference is kept.
      val activity = appContext.currentActivity
      if (activity == null) {
        Log.w("DriveAppLifecycle", "captureWebView: currentActivity is null, skipping")
        return@Function null
      }
      activity.runOnUiThread { AppLifecycleStore.captureWebView(activity) }
      null
    }

    // Forwards the background state to the captured WebView
    Function("deliverBackgroundState") { isBackground: Boolean ->
      AppLifecycleStore.deliverBackgroundState(isBackground)
      // This returns null to JS right away. The state is applied later, when the posted block runs
      // on the WebView's thread.
      null
    }
  }
}
