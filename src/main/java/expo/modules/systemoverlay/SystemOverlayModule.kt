/*
 * Shows caller-supplied HTML in a full-screen WebView above other apps through the WindowManager,
 * optionally plays a sound, and dismisses it on touch, the back key or a timer. The exported
 * functions check the draw-over-apps permission and post display work to the main thread. There,
 * showOverlay builds the window and records the view, the id and the timeout runnable.
 * removeOverlay tears all three down together, and only closeOverlay also emits the closed event
 * with the id. A permission request parks its promise until the activity returns to the
 * foreground.
 */
package expo.modules.systemoverlay

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import android.webkit.WebView

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.UUID

class SystemOverlayModule : Module() {
  /**
   * Overlay creation, removal and the dismiss timer are all posted through this handler on the
   * main looper.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  private var overlayView: WebView? = null
  private var overlayId: String? = null
  private var dismissRunnable: Runnable? = null
  private var mediaPlayer: MediaPlayer? = null

  /**
   * Only one pending request is held, so a second request overwrites the first without settling
   * it.
   */
  @Volatile
  private var pendingPermissionPromise: Promise? = null

  /**
   * requireNotNull throws IllegalArgumentException with this message, so any use of context can
   * fail once the React context is gone.
   */
  private val context: Context
    get() = requireNotNull(appContext.reactContext) {
      "React context is not available"
    }

  override fun definition() = ModuleDefinition {
    Name("systemOverlay")
    Events(EVENT_OVERLAY_CLOSED)

    AsyncFunction("checkPermission") {
      // Returns false instead of throwing when the check itself fails.
      canDrawOverlays()
    }

    AsyncFunction("requestPermission") { promise: Promise ->
      if (Settings.canDrawOverlays(context)) {
        promise.resolve(true)
        return@AsyncFunction
      }

      val activity = appContext.currentActivity
      if (activity == null) {
        promise.reject("OVERLAY_ERROR", "No current activity to request permission", null)
        return@AsyncFunction
      }

      // Resolved once the user returns from the system settings screen
      pendingPermissionPromise = promise

      try {
        val intent = Intent(
          Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:${context.packageName}")
        )
        activity.startActivity(intent)
      } catch (error: Exception) {
        // Cleared so a later foreground event cannot resolve a promise that was already rejected.
        pendingPermissionPromise = null
        promise.reject("OVERLAY_ERROR", "Error requesting permission: ${error.message}", error)
      }
    }

    AsyncFunction("display") { html: String?, chimes: String?, durationMs: Int?, promise: Promise ->
      if (!canDrawOverlays()) {
        promise.reject("OVERLAY_ERROR", "Permission is not granted", null)
        return@AsyncFunction
      }

      if (html.isNullOrBlank()) {
        promise.reject("OVERLAY_ERROR", "Html is required", null)
        return@AsyncFunction
      }

      val durationMs = clampDuration(durationMs)
      // The promise is settled later, inside showOverlay on the main thread.
      mainHandler.post {
        showOverlay(html, chimes, durationMs, promise)
      }
    }

    OnActivityEntersForeground {
      pendingPermissionPromise?.let { promise ->
        pendingPermissionPromise = null
        // Resolves with the state at return time, which is false if the user came back without
        // granting it.
        promise.resolve(Settings.canDrawOverlays(context))
      }
    }

    OnDestroy {
      // Removal goes through removeOverlay, so destroying the module sends no closed event.
      mainHandler.post {
        removeOverlay()
      }
      mediaPlayer?.release()
      mediaPlayer = null
    }
  }

  private fun canDrawOverlays(): Boolean {
    return try {
      Settings.canDrawOverlays(context)
    } catch (error: Exception) {
      Log.e(TAG, "checkPermission failed", error)
      false
    }
  }

  private fun showOverlay(html: String, chimes: String?, durationMs: Long, promise: Promise) {
    try {
      // Replaces any overlay already shown, and the previous id gets its closed event first.
      closeOverlay()

      val id = UUID.randomUUID().toString()
      overlayId = id

      val service = context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
      // API 26 and later require TYPE_APPLICATION_OVERLAY, and older versions fall back to
      // TYPE_PHONE.
      val windowType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
      } else {
        @Suppress("DEPRECATION")
        WindowManager.LayoutParams.TYPE_PHONE
      }

      val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT,
        windowType,
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
          WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
          WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or
          WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
        android.graphics.PixelFormat.TRANSLUCENT
      )

      params.gravity = Gravity.TOP or Gravity.START

      val currentActivity = appContext.currentActivity
      val webView = WebView(currentActivity ?: context).apply {
        settings.allowFileAccess = true
        settings.javaScriptEnabled = false
        settings.blockNetworkLoads = true

        // Every touch-down closes the overlay, and returning true consumes all touch events.
        setOnTouchListener { view, event ->
          if (event.action == MotionEvent.ACTION_DOWN) {
            view.performClick()
            closeOverlay()
          }

          true
        }

        // The view needs focus for the key listener to receive the back key.
        isFocusableInTouchMode = true
        requestFocus()
        setOnKeyListener { _, keyCode, event ->
          if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            closeOverlay()
            true
          } else {
            false
          }
        }
      }

      webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
      service.addView(webView, params)
      overlayView = webView

      val dismissRunnable = Runnable {
        closeOverlay()
      }
      // The runnable is kept so that removeOverlay can cancel it if the overlay closes early.
      mainHandler.postDelayed(dismissRunnable, durationMs)
      this.dismissRunnable = dismissRunnable

      if (!chimes.isNullOrBlank()) {
        // A sound failure is only logged inside playSound and does not reject display.
        playSound(chimes)
      }

      promise.resolve(id)
    } catch (error: Exception) {
      Log.e(TAG, "Error displaying overlay", error)
      // Clears any partly set state without emitting a closed event, then rejects.
      removeOverlay()
      promise.reject("OVERLAY_ERROR", error.message ?: "Failed to display overlay", error)
    }
  }

  private fun closeOverlay() {
    // The id is read before removeOverlay clears it, so nothing is sent when no overlay was shown.
    val id = overlayId
    removeOverlay()

    if (id != null) {
      sendEvent(EVENT_OVERLAY_CLOSED, mapOf("id" to id))
    }
  }

  private fun removeOverlay() {
    // Cancelling first stops a stale timer from closing a later overlay.
    dismissRunnable?.let { mainHandler.removeCallbacks(it) }
    dismissRunnable = null

    overlayView?.let { view ->
      try {
        val service = context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        service.removeViewImmediate(view)
      } catch (error: Exception) {
        // The failure is logged, and the WebView teardown below still runs.
        Log.e(TAG, "Error removing overlay view", error)
      }

      // The WebView is emptied and destroyed, and showOverlay builds a new one for each display.
      view.apply {
        clearHistory()
        clearCache(true)
        loadUrl("about:blank")
        onPause()
        removeAllViews()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
          @Suppress("DEPRECATION")
          destroyDrawingCache()
        }
        destroy()
      }
    }

    overlayView = null
    overlayId = null
  }

  private fun playSound(base64SoundUri: String) {
    try {
      // A single player is created lazily and reused, and reset stops any sound still playing from
      // an earlier overlay.
      val player = mediaPlayer ?: MediaPlayer().also { mediaPlayer = it }

      player.reset()
      player.setDataSource(base64SoundUri)
      player.setOnPreparedListener { preparedPlayer ->
        preparedPlayer.start()
      }
      player.setOnCompletionListener { completedPlayer ->
        completedPlayer.reset()
      }
      // prepareAsync returns at once, playback starts in the prepared callback, and completion
      // resets the player.
      player.prepareAsync()
    } catch (error: Exception) {
      Log.e(TAG, "Error playing overlay chime", error)
    }
  }

  companion object {
    private const val TAG = "SystemOverlayModule"
    private const val EVENT_OVERLAY_CLOSED = "onOverlayClosed"
    private const val DEFAULT_DURATION_MS = 20_000
    private const val MAX_DURATION_MS = 40_000

    // Out-of-range values (including negatives) fall back to the maximum duration
    @JvmStatic
    internal fun clampDuration(durationMs: Int?): Long {
      // For example, null gives 20000, 15000 stays 15000, and both 50000 and -1 become 40000
      // milliseconds.
      return when {
        durationMs == null -> DEFAULT_DURATION_MS.toLong()
        durationMs in 0..MAX_DURATION_MS -> durationMs.toLong()
        else -> MAX_DURATION_MS.toLong()
      }
    }
  }
}
