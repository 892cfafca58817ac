/*
 * Exposes keepAwake to JavaScript, which sets or clears the keep-screen-on window flag of the
 * current activity on the UI thread; without an activity the call does nothing.
 */
package expo.modules.screen

import android.view.WindowManager
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ScreenModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ScreenModule")

    Function("keepAwake") { keepAwake: Boolean ->
      val currentActivity = appContext.currentActivity
      if (currentActivity != null) {
        currentActivity.runOnUiThread {
          if (keepAwake) {
            currentActivity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
          } else {
            currentActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
          }
        }
      }
    }
  }
}
