package expo.modules.nativewebview

import android.os.Handler
import android.os.Looper
import android.view.View
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Expo module that exposes a single synchronous `evaluateScript` function to JavaScript.
 *
 * JS call shape:
 *   evaluateScript(reactTag: Int, script: String)
 *
 * Ownership split:
 *  - NativeWebViewModule: Expo JS-bridge entry point only.
 *  - NativeWebViewStore: resolves the live WebView and dispatches evaluateJavascript.
 *
 * Threading:
 *  - Function is declared sync so it returns immediately after queuing work to the main thread.
 */
class NativeWebViewModule : Module() {
  /**
   * Created on first use, so the module never builds a Handler unless evaluateScript is called; it
   * always targets the main looper because WebView calls must run there.
   */
  private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

  override fun definition() = ModuleDefinition {
    Name("NativeWebViewModule")

    // Returns the result of Handler.post, which only reports whether the task was queued, not
    // whether the script ran or a WebView was found.
    Function("evaluateScript") { reactTag: Int, script: String ->
      return@Function NativeWebViewStore.evaluate(
        reactTag = reactTag,
        script = script,
        post = { task -> mainHandler.post(task) },
        resolve = { tag -> appContext.findView<View>(tag) }
      )
    }
  }
}
