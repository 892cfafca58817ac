/*
 * Walks the user through up to three steps (intro, notification, location) by switching which
 * layout is visible and launching permission requests from button clicks. The LAUNCH_NOTIFICATION
 * and LAUNCH_LOCATION extras, read in onCreate, decide which steps apply. A granted notification
 * request moves on to the location step, and a refused one closes the activity. A granted
 * fine-location request closes it, and a refused one clears a stored fine-location flag before
 * closing.
 */
package com.selralin.drive.permissions

import B3.PreferencesProvider
import R.PermissionDialogBinding
import android.Manifest
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.fragment.app.H_2
import com.selralin.mobile.sdk.logging.InternalAppLogging
import g.BaseActivity

class PermissionDialogActivity : BaseActivity(), View.OnClickListener {
    private val preferences: SharedPreferences? by lazy(PreferencesProvider(1, this))

    private var notificationLaunch = false
    private var locationLaunch = false
    private lateinit var binding: PermissionDialogBinding

    /**
     * The launchers are registered as property initializers because the activity result API
     * requires registration before the activity is started.
     */
    private val locationPermissionLauncher = registerForActivityResult(
        H_2(2),
    ) { isGranted: Boolean ->
        if (isGranted) {
            finish()
        } else {
            clearFineLocationFlag()
        }
    }

    private val notificationPermissionLauncher = registerForActivityResult(
        H_2(2),
    ) { isGranted: Boolean ->
        if (isGranted) {
            showLocationStep()
        } else {
            finish()
        }
    }

    private val extraPermissionLauncher =
        registerForActivityResult(
            H_2(2),
        ) { isGranted: Boolean ->
            InternalAppLogging.appLogger?.debug(
                "PermissionsManager",
                "[Permissions] Background Location Permission was granted?: $isGranted",
            )
            finish()
        }

    fun clearFineLocationFlag() {
        // When preferences is null, the write is skipped, but the activity still finishes.
        val editor: SharedPreferences.Editor? = preferences?.edit()
        editor?.putBoolean("selralin_drive_flag_fine_location", false)
        editor?.apply()
        this.finish()
    }

    fun showLocationStep() {
        binding.introLayout.visibility = View.GONE
        binding.notificationLayout.visibility = View.GONE
        binding.locationLayout.visibility = View.VISIBLE
        // Without LAUNCH_LOCATION, the location step is not offered and the activity closes.
        if (locationLaunch) {
            binding.locationLayout.visibility = View.VISIBLE
        } else {
            finish()
        }
    }

    override fun onClick(view: View?) {
        view ?: return
        when (view) {
            binding.continueButton -> {
                binding.introLayout.visibility = View.GONE
                // The notification runtime permission exists only from API 33 (TIRAMISU), so older
                // devices or launches without LAUNCH_NOTIFICATION go straight to the location
                // layout.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && notificationLaunch) {
                    binding.notificationLayout.visibility = View.VISIBLE
                    binding.locationLayout.visibility = View.GONE
                } else {
                    binding.notificationLayout.visibility = View.GONE
                    binding.locationLayout.visibility = View.VISIBLE
                }
            }

            binding.notificationButton -> {
                // The version and extra check is repeated so this button never requests
                // POST_NOTIFICATIONS where it does not apply.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && notificationLaunch) {
                    notificationPermissionLauncher.launch(
                        Manifest.permission.POST_NOTIFICATIONS,
                    )
                } else {
                    showLocationStep()
                }
            }

            binding.locationButton -> {
                locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            }

            else -> Unit
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PermissionDialogBinding.inflate(layoutInflater)
        val view: View = binding.root
        setContentView(view)

        binding.imageView.setImageResource(2131165283)

        // A missing bundle or key leaves the flag false, so continuing shows the location layout,
        // whose button requests fine location regardless of locationLaunch.
        notificationLaunch = intent.extras?.getBoolean("LAUNCH_NOTIFICATION") ?: false
        locationLaunch = intent.extras?.getBoolean("LAUNCH_LOCATION") ?: false

        val message = resources.getString(
            2131558427,
            resources.getString(2131558431),
        )
        binding.messageText.text = message

        binding.continueButton.setOnClickListener(this)
        binding.notificationButton.setOnClickListener(this)
        binding.locationButton.setOnClickListener(this)

        // Only the intro layout starts visible, and the click handlers move between steps from
        // here.
        binding.introLayout.visibility = View.VISIBLE
        binding.locationLayout.visibility = View.GONE
        binding.notificationLayout.visibility = View.GONE
    }
}
