package expo.modules.pip

import android.app.Activity
import android.app.PictureInPictureParams
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Rational
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Native Picture-in-Picture module (Android).
 *
 *  - Hosts a hidden WebView that renders the PiP HTML pushed via `updateContent`.
 *    While in PiP, a JS string run in the app's main WebView fetches
 *    `getMinAvailabilityHtml` and hands it back through
 *    `__rnBridgeCall('pip','updateContent',html,cb)`.
 *  - A refresh job re-fetches the HTML every 60 s while in PiP.
 *  - Enter/exit is driven natively through the companion's `requestEnterPip`
 *    and `notifyPipModeChanged`.
 */
class HosPipModule : Module() {
  companion object {
    internal const val TAG_PIP_WEBVIEW = "HosPipWebView"

    @Volatile private var instance: HosPipModule? = null

    /** Set by setEnabled from JS. */
    @Volatile private var isEnabled: Boolean = false

    fun requestEnterPip(activity: Activity) {
      if (!isEnabled) return
      // Entering PiP before the hidden WebView has finished loading would show an empty window.
      // contentReady becomes true only in onPageFinished.
      if (instance?.contentReady != true) return
      instance?.enterPip(activity)
    }

    fun notifyPipModeChanged(isInPip: Boolean) {
      instance?.onPipModeChanged(isInPip)
    }
  }

  private var pipWebView: WebView? = null
  @Volatile var contentReady: Boolean = false
  private var decorViewRef: WeakReference<ViewGroup>? = null
  /** The app's main WebView, used to fetch fresh PiP content. */
  private var driveWebView: WebView? = null
  /** User name from JS, used as the fallback argument to getApi when refreshing PiP content. */
  private var userName: String = ""

  private var refreshJob: Job? = null
  /**
   * SupervisorJob keeps one failed child from cancelling the scope, and the Main dispatcher runs
   * refreshPipContent on the UI thread.
   */
  private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

  override fun definition() = ModuleDefinition {
    Name("HosPip")

    Events("onPipModeChanged")

    AsyncFunction("isSupported") { Build.VERSION.SDK_INT >= Build.VERSION_CODES.O }

    AsyncFunction("setEnabled") { enabled: Boolean ->
      isEnabled = enabled
      armAutoEnter()
      if (!enabled) {
        // Teardown touches views, so it has to run on the main thread. It also clears
        // contentReady, which keeps auto-enter from being armed again.
        Handler(Looper.getMainLooper()).post { teardown() }
      }
    }

    AsyncFunction("setHasContent") { _: Boolean ->
      // Param accepted but ignored.
    }

    AsyncFunction("updateContent") { html: String ->
      val activity = appContext.currentActivity ?: return@AsyncFunction
      Handler(Looper.getMainLooper()).post {
        ensureWebView(activity, html)
      }
    }

    AsyncFunction("setUserName") { name: String ->
      userName = name
      // Grab a reference to the app's main WebView: the first WebView in the decorView's hierarchy that isn't the PiP WebView.
      val activity = appContext.currentActivity ?: return@AsyncFunction
      Handler(Looper.getMainLooper()).post {
        val root = activity.window.decorView.rootView
        driveWebView = findDriveWebView(root)
      }
    }

    OnCreate { instance = this@HosPipModule }

    OnDestroy {
      instance = null
      scope.cancel()
      // The scope is cancelled right away, but the views can only be released on the main looper.
      Handler(Looper.getMainLooper()).post { teardown() }
    }
  }

  /**
   * Mount the hidden PiP WebView if not already mounted, then load the given html into it.
   */
  private fun ensureWebView(activity: Activity, html: String) {
    val decor = activity.window.decorView as? ViewGroup ?: return
    // The reference is weak so that a destroyed activity's decor view is not kept alive.
    // Re-attaching in onPipModeChanged silently does nothing once it has been collected.
    decorViewRef = WeakReference(decor)

    if (pipWebView == null) {
      val webView = WebView(activity).apply {
        settings.javaScriptEnabled = false
        visibility = View.INVISIBLE
        tag = TAG_PIP_WEBVIEW
        webViewClient = object : WebViewClient() {
          override fun onPageFinished(view: WebView, url: String?) {
            contentReady = true
            // Re-arm auto-enter now that we have content to put in PiP.
            armAutoEnter()
          }
          // Returning true blocks every navigation the PiP HTML might start, so the view keeps
          // showing the pushed document.
          override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
          ): Boolean = true
        }
      }
      pipWebView = webView
      decor.addView(webView, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
      // A freshly created WebView has loaded nothing yet. Resetting contentReady here keeps
      // auto-enter off until onPageFinished sets it back to true.
      contentReady = false
    } else if (pipWebView?.parent == null) {
      decor.addView(pipWebView, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    // The base URL and history URL are null, so the content has no origin and relative links in it
    // do not resolve.
    pipWebView?.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
  }

  private fun armAutoEnter() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
    try {
      val params = PictureInPictureParams.Builder()
        .setAspectRatio(Rational(3, 2))
        .setAutoEnterEnabled(isEnabled && contentReady)
        .build()
      appContext.currentActivity?.setPictureInPictureParams(params)
    } catch (_: IllegalStateException) {
      // setPictureInPictureParams requires the activity to be in a valid state.
    }
  }

  private fun enterPip(activity: Activity) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    activity.runOnUiThread {
      val params = PictureInPictureParams.Builder()
        .setAspectRatio(Rational(3, 2))
        .build()
      activity.enterPictureInPictureMode(params)
    }
  }

  private fun onPipModeChanged(isInPip: Boolean) {
    sendEvent("onPipModeChanged", mapOf("isInPip" to isInPip))
    Handler(Looper.getMainLooper()).post {
      if (isInPip) {
        // Push an immediate refresh so PiP starts with current data.
        if (pipWebView != null) refreshPipContent()
        // Leaving PiP removes the view from its parent, so it has to be attached again before it
        // can be shown.
        if (pipWebView?.parent == null) {
          decorViewRef?.get()?.addView(pipWebView, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        // It was added last to the decor, but other views may have been added after it.
        // bringToFront puts it back on top so PiP renders it and not the app UI.
        pipWebView?.bringToFront()
        pipWebView?.visibility = View.VISIBLE
        pipWebView?.invalidate()
        startRefreshLoop()
      } else {
        stopRefreshLoop()
        pipWebView?.visibility = View.INVISIBLE
        (pipWebView?.parent as? ViewGroup)?.removeView(pipWebView)
      }
    }
  }

  private fun refreshPipContent() {
    val drive = driveWebView
    if (drive == null) {
      Log.w("HosPip", "refresh — Drive WebView ref is null, skipping")
      return
    }
    // userName is the fallback when no driver's-seat user is available; the fetched HTML is delivered via __rnBridgeCall.
    val yArg = JSONObject.quote(userName)
    // loadUrl has to run on the WebView's own thread, and the fetch result comes back through
    // updateContent, not here.
    drive.post {
      drive.loadUrl(
        """
                        javascript:(async()=>{try{
                        const svc=window.driveApp&&window.driveApp.userService;
                        const seat=svc&&typeof svc.getDriversSeatUser==='function'?svc.getDriversSeatUser():null;
                        const api=window.webViewLayer.getApi((seat&&seat.name)||$yArg);
                        const html=await api.mobile.user.getMinAvailabilityHtml(false);
                        window.__rnBridgeCall('pip','updateContent',html,()=>{}); 
                        }catch(e){}})();
                        void(0);
                        """
      )
    }
  }

  private fun startRefreshLoop() {
    // Stopping first means repeated PiP-enter events never leave two loops running at once.
    stopRefreshLoop()
    // 60-second cadence.
    refreshJob = scope.launch {
      // Cancelling the job also stops the loop here. The first refresh comes from
      // onPipModeChanged, so this loop waits 60 s before each later fetch, not before the first
      // one.
      while (isActive) {
        delay(60_000L)
        refreshPipContent()
      }
    }
  }

  private fun stopRefreshLoop() {
    refreshJob?.cancel()
    refreshJob = null
  }

  private fun teardown() {
    stopRefreshLoop()
    pipWebView?.let { web ->
      (web.parent as? ViewGroup)?.removeView(web)
      web.destroy()
    }
    pipWebView = null
    decorViewRef = null
    driveWebView = null
    contentReady = false
  }

  private fun findDriveWebView(view: View): WebView? {
    // The tag excludes our own hidden view. The first match in depth-first child order wins.
    if (view is WebView && view.tag != TAG_PIP_WEBVIEW) return view
    if (view !is ViewGroup) return null
    for (i in 0 until view.childCount) {
      val found = findDriveWebView(view.getChildAt(i))
      if (found != null) return found
    }
    return null
  }
}
