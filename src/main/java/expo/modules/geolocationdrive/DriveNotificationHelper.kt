/*
 * Builds the single ongoing, minimum-priority notification used by the keep-alive service and sets
 * up its channel. On Android 8 and later, ensureChannel must run before the notification is
 * posted, because the Builder targets CHANNEL_ID. It also removes the notification and channel
 * under the legacy ids. build picks its text by whether a launch intent exists, and tapping the
 * notification brings the app forward.
 */
package expo.modules.geolocationdrive

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

object DriveNotificationHelper {

    const val CHANNEL_ID = "drive_keep_alive"
    const val NOTIFICATION_ID = 1002
    private const val LEGACY_CHANNEL_ID = "geo_tracking"
    private const val LEGACY_NOTIFICATION_ID = 1001

    fun ensureChannel(context: Context) {
        val notificationManager = context.getSystemService(NotificationManager::class.java)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Cancelling and deleting the legacy id and channel on every call does no harm once
            // they are gone. createNotificationChannel leaves the importance of an existing
            // channel unchanged.
            notificationManager.cancel(LEGACY_NOTIFICATION_ID)
            notificationManager.deleteNotificationChannel(LEGACY_CHANNEL_ID)

            val channel = NotificationChannel(
                CHANNEL_ID,
                "Fleetline",
                NotificationManager.IMPORTANCE_MIN
            ).apply {
                description = "Keeps Fleetline active for ELD compliance"
                setShowBadge(false)
            }

            notificationManager.createNotificationChannel(channel)
        }
    }

    fun build(context: Context): Notification {
        val launchPendingIntent = createLaunchPendingIntent(context)
        // With no launch intent the content intent is null, so the text must not promise that a
        // tap opens anything.
        val contentText = if (launchPendingIntent != null) {
            "Touch to open"
        } else {
            "Running in background"
        }

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, CHANNEL_ID)
                .setContentTitle("Fleetline")
                .setContentText(contentText)
                .setContentIntent(launchPendingIntent)
                .setSmallIcon(R.drawable.ic_notification)
                .setOngoing(true)
                .build()
        } else {
            Notification.Builder(context)
                .setContentTitle("Fleetline")
                .setContentText(contentText)
                .setContentIntent(launchPendingIntent)
                .setSmallIcon(R.drawable.ic_notification)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MIN)
                .build()
        }
    }

    private fun createLaunchPendingIntent(context: Context): PendingIntent? {
        val launchIntent = context.packageManager
            .getLaunchIntentForPackage(context.packageName)
            ?: return null

        // CLEAR_TOP together with SINGLE_TOP brings an existing activity forward instead of
        // stacking a new copy.
        launchIntent.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
            Intent.FLAG_ACTIVITY_SINGLE_TOP
        )

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
        // FLAG_IMMUTABLE is required when targeting Android 12 or later.
        return PendingIntent.getActivity(
            context,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
