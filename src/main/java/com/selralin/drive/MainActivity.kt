/*
 * Hosts the SDK's DriveFragment and connects it to the OS. On creation it checks which
 * notification and location needs remain, restores the last server address, builds the fragment
 * with five modules and wires callbacks for readiness, server changes and logout. Module events
 * from deep links wait in pendingEvents until the ready callback marks the session active, then go
 * out through SessionHolder. Picture-in-picture swaps the fragment view for a progress bar and a
 * locked-down WebView fed by updatePipText. Preferences hold feature flags, the last server, a PiP
 * switch and the ids of process exits already reported.
 */
package com.selralin.drive

import android.Manifest
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.NotificationManager
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.platform.ComposeView
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import bluetooth.BluetoothModule
import checks.PermissionChecker
import com.selralin.drive.models.Driver
import com.selralin.drive.models.HistoricalCrashReason
import com.selralin.drive.models.OpenCabEnum
import com.selralin.drive.permissions.PermissionDialogActivity
import com.selralin.mobile.sdk.DriveFragment
import com.selralin.mobile.sdk.DriveSdkConfig
import com.selralin.mobile.sdk.logging.InternalAppLogging
import com.selralin.mobile.sdk.models.ModuleEvent
import com.selralin.mobile.sdk.module.Module
import com.selralin.sharedcode.featureFlags.FeatureFlagsWorker
import com.selralin.sharedcode.util.AntiDebugUtil
import holders.OpenCabHolder
import holders.SessionHolder
import java.util.Timer
import keyless.KeylessManager
import kotlin.system.exitProcess
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import measurement.DeviceMeasurementModule
import permission.SdkModulePermissions
import prefs.PreferenceStorage
import support.KillNoticeTask
import support.PipController
import vehicle.VehicleModule
import webclient.PipWebViewClient

/**
 * Main activity of the application. The activity contains the SDK's DriveFragment.
 */
class MainActivity : FragmentActivity() {

    companion object {
        const val DEFAULT_INDEX = 0
    }

    private lateinit var driveView: DriveFragment
    /**
     * Resolved on first use and may be null, so every read below uses a safe call and falls back
     * to a default.
     */
    private val preferences: SharedPreferences? by lazy {
        PreferenceStorage.accessor.getPreferences(applicationContext)
    }

    /**
     * List of pending module events to dispatch once it's possible to do so.
     */
    private val pendingEvents = arrayListOf<ModuleEvent>()

    /**
     * Set only by the fragment's ready callback; while false, dispatchEvent queues events instead
     * of sending them.
     */
    private var isSessionActive = false

    /**
     * Feature switches read from preferences by loadFlags; when one is false, the matching
     * permission check is skipped.
     */
    private var fineLoctationFlag = true
    private var postNotificationFlag = true

    private val sessionHolder by lazy { SessionHolder.instance }
    private var composeView: ComposeView? = null
    /**
     * handlePageFinished checks this with isInitialized, since nothing here may ever assign it.
     */
    private lateinit var overlayId: String

    private val keylessModule by lazy { KeylessManager(this) }

    private val cabModule by lazy { DeviceMeasurementModule(this) }

    private val modulePermission by lazy { SdkModulePermissions(this) }

    private val bluetoothModule by lazy { BluetoothModule(this) }

    private val vehicleModule by lazy { VehicleModule(this) }

    private val pipController by lazy { PipController(this) }

    private lateinit var pipProgress: ProgressBar
    private lateinit var pipWebView: WebView
    /**
     * Cancelled and cleared by onResume and by every exit path of updatePipText, so a stale waiter
     * does not outlive a return from PiP.
     */
    private var resumeContinuation: CancellableContinuation<Unit>? = null

    /**
     * Registered as a field initializer so it exists before the activity starts, as the result API
     * requires; any result reloads the flags.
     */
    private val permissionRequestLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            loadFlags()
        }

    private var webView: WebView? = null

    private val antiDebugUtil = AntiDebugUtil()

    /**
     * Starts playback as soon as preparation finishes and releases itself when playback completes.
     */
    private val mediaPlayer: MediaPlayer = MediaPlayer().apply {
        setOnPreparedListener { mp ->
            mp.start()
        }
        setOnCompletionListener {
            it.release()
        }
    }

    var currentDriver: Driver? = null

    private fun loadFlags() {
        // Both flags default to true when the key is absent or preferences are unavailable, so
        // checks stay on unless turned off.
        fineLoctationFlag = preferences?.getBoolean("selralin_drive_flag_fine_location", true) ?: true
        postNotificationFlag = preferences?.getBoolean("selralin_drive_flag_post_notification", true) ?: true
    }

    /**
     * Returns true when a location permission still has to be requested.
     */
    private fun hasLocationPermission(): Boolean {
        if (!fineLoctationFlag) return false

        val hasFineLocation = PermissionChecker.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED
        // Background location is a separate permission only from API 29 (Q); below that this term
        // is false and fine location alone decides.
        val hasBackgroundLocation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                PermissionChecker.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) != PackageManager.PERMISSION_GRANTED

        // Example: with the flag on, fine location granted and background location denied on API
        // 29, the second term is true, so the method returns true.
        return (hasFineLocation || hasBackgroundLocation)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        pipProgress = findViewById(R.id.pipProgress)
        pipWebView = findViewById(R.id.pipWebView)
        // This WebView only shows HTML rendered locally by updatePipText, so scripts and network
        // loads are turned off.
        pipWebView.settings.javaScriptEnabled = false
        pipWebView.settings.blockNetworkLoads = true
        pipWebView.webViewClient = PipWebViewClient(1, this)


        loadFlags()
        // The permission dialog opens only when a need is still open, and each extra tells it
        // which request to show.
        val needsNotPerm = postNotificationFlag &&
                !(getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled()
        val needsLocationPerm = hasLocationPermission()

        if (needsNotPerm || needsLocationPerm) {
            startActivity(
                Intent(this, PermissionDialogActivity::class.java)
                    .putExtra("LAUNCH_NOTIFICATION", needsNotPerm)
                    .putExtra("LAUNCH_LOCATION", needsLocationPerm)
            )
        }

        // The server last chosen in the fragment wins over the built-in default;
        // lastServerAddressUpdatedCallback below writes it back.
        val serverAddress = preferences?.getString(
            "selralin_drive_last_server",
            applicationContext.getString(
                R.string.default_serveraddress
            )
        )
        serverAddress?.let {
            DriveSdkConfig.serverAddress = it
        }

        // The modules go to the SDK together with the same preferences the activity reads.
        driveView = DriveFragment.newInstance(
            listOf<Module>(keylessModule, bluetoothModule, modulePermission, vehicleModule, cabModule),
            preferenceAccessor = preferences
        )

        // Both holders take references from driveView, so they must be initialized after it is
        // created and before any event is dispatched.
        OpenCabHolder.initialize(driveView::getOpenCabAvailability)
        SessionHolder.initialize(driveView.push)


        // if this method is the entry point because of a deep link, set the path to use as default url
        handleDeepLink(intent)
        driveView
            .also {
                it.pageNavigationCallback = { url -> Log.d("MainActivity", "setting navigator: $url") }

                driveView.lastServerAddressUpdatedCallback = { serverAddress ->
                    serverAddress?.let {
                        preferences?.edit {
                            putString("selralin_drive_last_server", it)
                        }
                        DriveSdkConfig.serverAddress = it
                    }
                }

                // The queue is copied and cleared before replay, so an event that dispatchEvent
                // queues again during the loop goes into the emptied list and not into the one
                // being iterated.
                it.driveReadyListener = {
                    keylessModule.queryForScannedDriverKey()
                    isSessionActive = true
                    val events = pendingEvents.toList()
                    pendingEvents.clear()
                    events.forEach(::dispatchEvent)
                }

                // A new login clears the current driver.
                it.loginRequiredCallback = {
                    currentDriver = null
                }
            }

        DriveSdkConfig.allowThirdPartyCookies = true

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would create a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .add(R.id.drive_fragment_tag, driveView, "DriveFragment")
                .commit()
        }

        dumpHistoricalProcessExitReasons()

        setupFeatureFlags()
    }

    private fun setupFeatureFlags() {
        // Passes the value DRIVE. to the worker under the key FF_PREFIX_CLEANUP.
        val prefixResolver = mapOf<String, Any>(Pair("FF_PREFIX_CLEANUP", "DRIVE."))
        val config = Data.Builder().putAll(prefixResolver).build()
        val request = OneTimeWorkRequest.Builder(FeatureFlagsWorker::class.java)
            .setInputData(config)
            .build()
        // Enqueued once per activity creation; WorkManager runs the request in the background,
        // apart from this activity's lifecycle.
        WorkManager.getInstance(this).enqueue(request)
    }

    /**
     * Clears the shared OpenCab reference, disconnects the keyless client, unregisters its
     * permission hook, releases the player and removes any overlay at once, then ends the process.
     */
    override fun onDestroy() {
        OpenCabHolder.instance = null
        keylessModule.keylessClient.disconnect(null)
        keylessModule.getPermission.unregister()
        mediaPlayer.release()

        composeView?.let {
            removeComposeView(false)
        }

        super.onDestroy()
        // Ends the whole process after destruction, so in-memory holders and flags start fresh on
        // the next launch.
        exitProcess(0)

    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        loadFlags()
        hasLocationPermission()
        // verify this is a deep link, otherwise don't do anything
        if (intent != null && Intent.ACTION_VIEW == intent.action) {
            handleDeepLink(intent)
        }

    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (isInPictureInPictureMode) {
            // Show progress, hide main content
            pipProgress.visibility = View.VISIBLE
            supportFragmentManager.findFragmentByTag("DriveFragment")?.view?.visibility = View.GONE
        } else {
            // Restore main content, hide pipWebView and progress
            supportFragmentManager.findFragmentByTag("DriveFragment")?.view?.visibility = View.VISIBLE
            pipProgress.visibility = View.GONE
            pipWebView.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()

        loadFlags()

        // Scheduled at most once per process through a flag kept on PermissionChecker; the task
        // runs on a Timer thread after 2000 ms.
        if (!PermissionChecker.killNoticeSent) {
            Timer().schedule(KillNoticeTask("Android OS killed the application process"), 2000)
            PermissionChecker.killNoticeSent = true
        }

        // Cancel any coroutine still waiting on PiP
        resumeContinuation?.cancel()
        resumeContinuation = null
    }

    private fun handleDeepLink(intent: Intent) {
        val url = intent.data?.schemeSpecificPart?.substringAfter("//") ?: return

        when {
            "opencab/manage" == url -> {
                Log.d("MainActivity", "deeplink url: $url")
                sendOpenCabEvent(OpenCabEnum.MANAGE_ACTION)
            }
            "opencab/logout" == url -> {
                Log.d("MainActivity", "deeplink url: $url")
                sendOpenCabEvent(OpenCabEnum.LOGOUT_ACTION)
            }
            else -> {
                Log.d("MainActivity", "deeplink url: $url")
                // In onCreate this runs before the fragment is added, so the custom path is
                // already set when the fragment goes in.
                driveView.customURLPath = url
            }
        }
    }

    private fun sendOpenCabEvent(oce: OpenCabEnum) {
        // The action is sent as the enum's ordinal, so reordering OpenCabEnum changes the numbers
        // the receiver gets.
        dispatchEvent(ModuleEvent("opencab.event", "{ detail: { action: ${oce.ordinal} } }"))
    }

    /**
     * Applies the given event to the webview automatically. If a session is ongoing and the webview
     * is loaded successfully, then the given event is dispatched immediately. Otherwise, it will be
     * added to the pending events list.
     */
    private fun dispatchEvent(event: ModuleEvent) {
        // Falls through to queueing when the session is inactive or SessionHolder has no
        // setSession; the completion callback is ignored.
        if (isSessionActive) {
            sessionHolder?.setSession?.let {
                it.invoke(event) { }
                return
            }
        }
        pendingEvents.add(event)
    }

    /**
     * deferred selects removeView over removeViewImmediate; the finally block clears composeView
     * even when removal throws, so handlePageFinished does not try again.
     */
    private fun removeComposeView(deferred: Boolean) {
        try {
            if (deferred) {
                windowManager.removeView(composeView)
            } else {
                windowManager.removeViewImmediate(composeView)
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "Error removing view", e)
            InternalAppLogging.getAppLogger()
                ?.error("MainActivity", "removeComposeView. Error message: ${e.message}")
        } finally {
            composeView = null
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // PiP is opt-in: the switch counts as off when the key is unset.
        if (preferences?.getBoolean("selralin_drive_enable_pip_status", false) == true) {
            lifecycleScope.launch {
                enterPictureInPictureMode(PictureInPictureParams.Builder().build())
            }
        }
    }


    suspend fun updatePipText(text: String) {
        try {
            // Render the text to HTML off the main thread
            val html = withContext(Dispatchers.IO) {
                pipController.render(text)
            }
            // Three outcomes: HTML while in PiP is shown in pipWebView; null while in PiP sends
            // the task to the back; outside PiP only the waiting continuation is dropped.
            if (isInPictureInPictureMode) {
                if (html != null) {
                    pipWebView.visibility = View.VISIBLE
                    pipWebView.loadDataWithBaseURL("", html, "text/html", "utf-8", "")
                } else {
                    moveTaskToBack(true)
                    resumeContinuation?.cancel()
                    resumeContinuation = null
                }
            } else {
                resumeContinuation?.cancel()
                resumeContinuation = null
            }
        } catch (e: Exception) {
            // Any failure, including one during rendering, takes the same path as a null render.
            InternalAppLogging.getAppLogger()
                ?.error("MainActivity", "PiP: error in updatePipText: ${e.message}")
            moveTaskToBack(true)
            resumeContinuation?.cancel()
            resumeContinuation = null
        }
    }


    /**
     * Acts only while an overlay exists; the overlayEvent names the closed overlay by overlayId,
     * and is sent only when that id is set and not blank.
     */
    fun handlePageFinished(deferred: Boolean) {
        if (composeView != null) {
            removeComposeView(deferred)
            if (::overlayId.isInitialized && overlayId.isNotBlank()) {
                val evtData = "{ \"detail\": { \"id\": \"$overlayId\" } }"
                driveView.push.invoke(ModuleEvent("overlayEvent", evtData)) { }
            }
        }
    }


    private fun dumpHistoricalProcessExitReasons() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            // Zero for both pid and count asks for all recorded exits of this package; an empty
            // result becomes null so the loop is skipped.
            val exitReasons = activityManager.getHistoricalProcessExitReasons(packageName, 0, 0).ifEmpty { null }
            val exitReasonStrings = mutableListOf<HistoricalCrashReason>()

            exitReasons?.forEach { exitInfo ->
                val reason = when (exitInfo.reason) {
                    ApplicationExitInfo.REASON_ANR -> "Application Not Responding"
                    ApplicationExitInfo.REASON_CRASH -> "Application Crashed"
                    ApplicationExitInfo.REASON_LOW_MEMORY -> "Low Memory"
                    ApplicationExitInfo.REASON_OTHER -> "Other Reason: ${exitInfo.description}"
                    else -> ""
                }

                if (reason.isNotBlank()) {
                    exitReasonStrings.add(
                        HistoricalCrashReason(
                            processId = exitInfo.pid,
                            reasonId = exitInfo.reason,
                            reason = reason
                        )
                    )
                }
            }

            if (exitReasonStrings.isNotEmpty()) {
                // Ids already reported on earlier launches, kept as a comma-separated string; a
                // missing or blank value gives an empty list.
                val processedProcessIds = preferences
                    ?.getString("selralin_drive_historical_process_exit_ids", "")
                    ?.takeIf { it.isNotBlank() }
                    ?.split(",")
                    ?.map { it.toInt() }
                    .orEmpty()

                val unprocessedExitReasons = exitReasonStrings.filter { it.processId !in processedProcessIds }

                if (unprocessedExitReasons.isNotEmpty()) {
                    unprocessedExitReasons.forEach { timerTask ->
                        Timer().schedule(KillNoticeTask("Android Process Kill History ${timerTask.reasonId}: ${timerTask.reason}"), 2000)
                    }

                    // Stores only the ids from this query, replacing the old list. Example: stored
                    // 101,102 and the system now returns 102 and 103; only 103 is reported and the
                    // stored value becomes 102,103.
                    val allProcessIds = (exitReasonStrings.map { it.processId })
                    preferences?.edit {
                        putString("selralin_drive_historical_process_exit_ids", allProcessIds.joinToString(","))
                    }
                }
            }
        }
    }
}
