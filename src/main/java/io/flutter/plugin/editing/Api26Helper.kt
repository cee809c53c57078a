/*
 * Notification builders and the channel share CHANNEL_ID. A channel comes from
 * newNotificationChannel and then gets its description and badge setting from configureChannel and
 * applyChannelDefaults, which change only the object passed in.
 */
package io.flutter.plugin.editing

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent

// API 26 calls: the app's one notification channel and foreground service starts.
object Api26Helper {
    /**
     * Builders and channel must use the same id, because from API 26 a notification shows only on
     * an existing channel.
     */
    const val CHANNEL_ID = "everkey_vpn"

    @JvmStatic
    fun newNotificationBuilder(context: Context): Notification.Builder = Notification.Builder(context, CHANNEL_ID)

    // Nothing has to exist before the channel is built.
    @JvmStatic
    fun prepareNotificationChannel() = Unit

    @JvmStatic
    fun newNotificationChannel() = NotificationChannel(CHANNEL_ID, "VPN status", NotificationManager.IMPORTANCE_LOW)

    @JvmStatic
    fun configureChannel(channel: NotificationChannel) {
        channel.description = "Shows whether the VPN is connected"
    }

    @JvmStatic
    fun applyChannelDefaults(channel: NotificationChannel) {
        channel.setShowBadge(false)
    }

    @JvmStatic
    fun startForegroundService(context: Context, intent: Intent) {
        // Android then requires the started service to call startForeground soon afterwards.
        context.startForegroundService(intent)
    }
}
