/*
 * Connects a JavaScript app to installed Android identity-provider apps and to WebView and
 * lifecycle helpers. The two async queries run on an IO coroutine scope. Each one finds content
 * providers whose authority ends with the identity suffix, calls the first one found, unpacks a
 * parcelable list from the returned Bundle and resolves the promise with a JSON string. OnCreate
 * publishes this instance in OpenCabModuleHolder.module. OnDestroy cancels the scope, clears
 * OpenCabStore.webViewRef and then clears the holder.
 */
package expo.modules.opencab

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.opencabstandard.provider.IdentityContract

class OpenCabModule : Module() {

  // CoroutineScope for IO-bound content provider calls — cancelled on module destroy
  private val ioScope = CoroutineScope(Dispatchers.IO)

  override fun definition() = ModuleDefinition {
    Name("OpenCabModule")

    // Declare events emitted to JS
    Events("onIdentityEvent")

    OnCreate {
      // The holder keeps a single instance, so the most recently created module overwrites any
      // earlier one.
      OpenCabModuleHolder.module = this@OpenCabModule
    }

    OnDestroy {
      // Cancel the module-scoped coroutine for this module instance
      ioScope.cancel()
      // Clear the WebView reference
      OpenCabStore.webViewRef.set(null)
      // Cleared last, so code that reads the holder after destruction finds null instead of a
      // module whose scope is already cancelled.
      OpenCabModuleHolder.module = null
    }

    // ── WebView capture ───────────────────────────────────────────────────────

    Function("captureWebView") {
      // With no foreground activity, JavaScript gets null and nothing is captured.
      val activity = appContext.currentActivity ?: return@Function null
      // Capture is only posted to the UI thread. The function returns null at once, so the capture
      // may not have happened yet when the JavaScript call returns.
      activity.runOnUiThread {
        OpenCabStore.captureWebView(activity)
      }
      null
    }

    Function("releaseWebView") {
      OpenCabStore.webViewRef.set(null)
      null
    }

    // ── App lifecycle ─────────────────────────────────────────────────────────

    Function("moveAppToBackground") {
      val activity = appContext.currentActivity ?: return@Function null
      // Passing true moves the whole task to the back even when this activity is not the task
      // root; the activity is not finished.
      activity.moveTaskToBack(true)
      null
    }

    // ── HOS response delivery ─────────────────────────────────────────────────

    Function("deliverHosResponse") { type: String, value: String ->
      OpenCabStore.deliverHosResponse(type, value)
    }

    // ── Content provider queries ──────────────────────────────────────────────

    AsyncFunction("getActiveDrivers") { promise: Promise ->
      ioScope.launch {
        // Any exception from the package query, the provider call or unparceling is logged and
        // turned into a rejection, so the promise is always settled.
        try {
          val ctx = appContext.reactContext
          if (ctx == null) {
            promise.reject("ERR_OPENCAB", "No context", null)
            return@launch
          }

          val providers = findIdentityProviders(ctx)
          if (providers.isEmpty()) {
            promise.reject("ERR_OPENCAB", "Identity provider app not available", null)
            return@launch
          }

          // Only the first matching provider is queried. With several identity apps installed, the
          // one used is whichever the package manager listed first. The method's argument is the
          // string "0.3" and no extras are sent.
          val response = ctx.contentResolver.call(
            providers.first(),
            "getActiveDrivers",
            "0.3",
            null
          )

          if (response == null) {
            promise.reject("ERR_OPENCAB", "getActiveDrivers returned null", null)
            return@launch
          }

          // Setting the class loader before containsKey matters because that call unparcels the
          // Bundle. Without it, the Driver objects might not be found by the default loader.
          response.classLoader = IdentityContract.Driver::class.java.classLoader
          if (!response.containsKey("activeDrivers")) {
            promise.reject("ERR_OPENCAB", "Does not contain KEY_ACTIVE_DRIVERS", null)
            return@launch
          }

          // On API 33 and later the typed getter is used; older versions fall back to the untyped,
          // deprecated one. A null result becomes an empty JSON array further down.
          val drivers: List<IdentityContract.Driver>? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
              response.getParcelableArrayList(
                "activeDrivers",
                IdentityContract.Driver::class.java
              )
            else
              @Suppress("DEPRECATION")
              response.getParcelableArrayList("activeDrivers")

          // Resolves with a string, not an object. For example, one driver "a" who is driving
          // gives [{"username":"a","driving":true}].
          promise.resolve(driversToJson(drivers))
        } catch (e: Exception) {
          android.util.Log.e("OpenCabModule", "getActiveDrivers error: ${e.message}")
          promise.reject("ERR_OPENCAB", e.message, e)
        }
      }
    }

    AsyncFunction("getLoginCredentials") { promise: Promise ->
      ioScope.launch {
        try {
          val ctx = appContext.reactContext
          if (ctx == null) {
            promise.reject("ERR_OPENCAB", "No context", null)
            return@launch
          }

          val providers = findIdentityProviders(ctx)
          if (providers.isEmpty()) {
            promise.reject("ERR_OPENCAB", "Identity provider app not available", null)
            return@launch
          }

          val response = ctx.contentResolver.call(
            providers.first(),
            "getLoginCredentials",
            "0.3",
            null
          )

          if (response == null) {
            promise.reject("ERR_OPENCAB", "getLoginCredentials returned null", null)
            return@launch
          }

          // As above, the loader must be set before the Bundle is first read, here for
          // DriverSession.
          response.classLoader = IdentityContract.DriverSession::class.java.classLoader
          if (!response.containsKey("all_login_credentials")) {
            promise.reject("ERR_OPENCAB", "Does not contain KEY_ALL_LOGIN_CREDENTIALS", null)
            return@launch
          }

          val credentials: List<IdentityContract.DriverSession>? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
              response.getParcelableArrayList(
                "all_login_credentials",
                IdentityContract.DriverSession::class.java
              )
            else
              @Suppress("DEPRECATION")
              response.getParcelableArrayList("all_login_credentials")

          promise.resolve(sessionsToJson(credentials))
        } catch (e: Exception) {
          android.util.Log.e("OpenCabModule", "getLoginCredentials error: ${e.message}")
          promise.reject("ERR_OPENCAB", e.message, e)
        }
      }
    }
  }

  // ── Helpers ───────────────────────────────────────────────────────────────

  private fun findIdentityProviders(ctx: Context): List<Uri> {
    val result = mutableListOf<Uri>()
    // GET_PROVIDERS is what fills pkg.providers. On Android 11 and later, only packages visible to
    // this app are listed.
    val packages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      ctx.packageManager.getInstalledPackages(PackageManager.PackageInfoFlags.of(PackageManager.GET_PROVIDERS.toLong()))
    else
      ctx.packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS)

    for (pkg in packages) {
      val providers = pkg.providers ?: continue
      for (provider in providers) {
        if (provider.authority != null &&
          provider.authority.endsWith(".org.opencabstandard.identity")) {
          result.add(Uri.parse("content://${provider.authority}"))
        }
      }
    }
    // An empty list makes both queries reject with "Identity provider app not available".
    return result
  }

  /**
   * A null list gives "[]". Null entries are skipped, and a null username is written as an empty
   * string.
   */
  private fun driversToJson(drivers: List<IdentityContract.Driver?>?): String {
    val array = JSONArray()
    drivers?.forEach { driver ->
      if (driver == null) return@forEach
      val obj = JSONObject()
      obj.put("username", driver.username ?: "")
      obj.put("driving", driver.isDriving)
      array.put(obj)
    }
    return array.toString()
  }

  /**
   * Each entry always has a loginCredentials key: it holds an object whose null fields become
   * empty strings, or JSON null when the session has no credentials.
   */
  private fun sessionsToJson(sessions: List<IdentityContract.DriverSession?>?): String {
    val array = JSONArray()
    sessions?.forEach { session ->
      if (session == null) return@forEach
      val obj = JSONObject()
      obj.put("username", session.username ?: "")
      val lc = session.loginCredentials
      if (lc != null) {
        val lcObj = JSONObject()
        lcObj.put("token", lc.token ?: "")
        lcObj.put("provider", lc.provider ?: "")
        lcObj.put("authority", lc.authority ?: "")
        obj.put("loginCredentials", lcObj)
      } else {
        obj.put("loginCredentials", JSONObject.NULL)
      }
      array.put(obj)
    }
    return array.toString()
  }

  // Sends an identity event with the given action to JS.
  fun emitIdentityEvent(action: Int) {
    // Listeners of onIdentityEvent receive a payload such as {action: 2}.
    sendEvent("onIdentityEvent", mapOf("action" to action))
  }
}
