/*
 * Exposes one async JavaScript function, clearAll, which removes every WebView cookie through
 * CookieManager, flushes the cookie store, then resolves with null.
 */
package expo.modules.cookiecleaner

import android.webkit.CookieManager
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class CookieCleanerModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("CookieCleaner")

    AsyncFunction("clearAll") { promise: Promise ->
      val cookieManager = CookieManager.getInstance()
      // The promise resolves inside the removal callback, so JavaScript sees completion only after
      // removal and flush have run.
      cookieManager.removeAllCookies { _ ->
        cookieManager.flush()
        promise.resolve(null)
      }
    }
  }
}
