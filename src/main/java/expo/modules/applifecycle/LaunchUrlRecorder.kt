package expo.modules.applifecycle

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Bundle
import android.util.Log
import com.facebook.react.ReactActivity
import java.util.concurrent.atomic.AtomicReference

/**
 * LaunchUrlRecorder - records the VIEW / NDEF_DISCOVERED launch URL of a
 * ReactActivity when it is created, so it can be taken once via takeUrl.
 *
 * Stores only the URL string, not a reference to the Activity.
 */
object LaunchUrlRecorder : Application.ActivityLifecycleCallbacks {
  private val urlRef = AtomicReference<String?>(null)

  /**
   * getAndSet makes the URL readable once. A second call returns null until another ReactActivity
   * is created.
   */
  fun takeUrl(): String? = urlRef.getAndSet(null)
  // Only ReactActivity launches are recorded
  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    if (activity !is ReactActivity) return
    val intent = activity.intent
    // Any other action, such as a launcher MAIN intent, yields null. A VIEW intent without data
    // also yields null.
    val url = if ((intent?.action == Intent.ACTION_VIEW
                   || intent?.action == NfcAdapter.ACTION_NDEF_DISCOVERED)
      && intent != null) intent.data?.toString() else null
    // Each ReactActivity creation overwrites the stored value, even with null, so an unread
    // earlier URL is lost.
    urlRef.set(url)
    // Only the presence of a URL is logged, never the URL itself.
    Log.i("DriveAppLifecycle", "launch url recorded hasUrl=${url != null}")
  }
  override fun onActivityStarted(activity: Activity) {}
  override fun onActivityResumed(activity: Activity) {}
  override fun onActivityPaused(activity: Activity) {}
  override fun onActivityStopped(activity: Activity) {}
  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
  override fun onActivityDestroyed(activity: Activity) {}
}
