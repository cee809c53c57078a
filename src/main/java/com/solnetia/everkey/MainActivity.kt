/*
 * Hosts the Flutter UI and wires two method channels: one to a ChannelHandler for VPN commands and
 * one to the shared TunnelStateNotifier for state updates. When the VPN permission dialog returns,
 * it resumes or rejects the connect request waiting in ChannelHandler.pendingConnect. On launch it
 * looks for the service's notification (id 1) with no live service instance, and starts the
 * service with the SWEEP action so the service can remove it.
 */
package com.solnetia.everkey

import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import app.dispatch.ChannelHandler
import codec.ChannelConstants
import com.solnetia.everkey.vpn.EverKeyVpnService
import io.flutter.plugin.editing.Api26Helper
import messaging.ChannelMessenger
import tunnel.TunnelStateNotifier
import ui.NavHostActivity

class MainActivity : NavHostActivity() {
    /**
     * Set in configureFlutterEngine and compared by identity with the pending connect's handler.
     */
    var channelHandler: ChannelHandler? = null

    override fun configureFlutterEngine(messenger: Any) {
        val handler = ChannelHandler(this)
        channelHandler = handler
        ChannelMessenger(messenger, VPN_CHANNEL, ChannelConstants.codec, 0).setHandler(handler)
        ChannelMessenger(messenger, STATE_CHANNEL, ChannelConstants.codec, 0).setHandler(TunnelStateNotifier)
    }

    companion object {
        const val VPN_CHANNEL = "com.solnetia.everkey/vpn"
        const val STATE_CHANNEL = "com.solnetia.everkey/vpn_state"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val handler = channelHandler

        // Only request code 24601 is handled, and only after the engine has been configured.
        if (handler != null && requestCode == 24601) {
            val connect = ChannelHandler.pendingConnect

            // A pending connect made by a different handler isn't resumed here; control falls
            // through to releaseIfIdle.
            if (connect != null && connect.handler === handler) {
                if (resultCode == RESULT_OK) {
                    handler.startService(connect)
                } else {
                    // Cleared before replying, so releaseIfIdle calls that follow no longer see a
                    // waiting connect.
                    ChannelHandler.pendingConnect = null
                    (connect.result as B2.m_2).a(
                        null, "PERMISSION_DENIED", "VPN permission was denied by the user"
                    )
                }

                return
            }

            // No matching pending connect: the service stops if it's disconnected and nothing else
            // is waiting.
            val service = EverKeyVpnService.instance
            service?.releaseIfIdle()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A notification left behind without a running service: let the service clear it.
        if (EverKeyVpnService.instance == null) {
            val notificationManager =
                getSystemService(NotificationManager::class.java)
            if (notificationManager != null &&
                notificationManager.activeNotifications.any { it.id == 1 }) {
                try {
                    val intent =
                        Intent(this, EverKeyVpnService::class.java).setAction("com.solnetia.everkey.vpn.action.SWEEP")
                    // On API 26 and above, the foreground-service start is used; the service calls
                    // startForeground as its first step in onStartCommand.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Api26Helper.startForegroundService(
                            this, intent
                        )
                    } else {
                        startService(intent)
                    }
                } catch (e: Exception) {
                    // A failed start is only logged, and only by exception class, so the activity
                    // still opens.
                    Log.w(
                        "MainActivity", "Could not clear the leftover notification: " + (e.javaClass.simpleName)
                    )
                }
            }
        }
    }
}
