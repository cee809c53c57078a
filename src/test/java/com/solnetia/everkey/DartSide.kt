// The Dart side's part and Android's for the tests: channel calls, state events, the service start.
package com.solnetia.everkey

import android.app.Application
import android.os.Looper
import app.dispatch.ChannelHandler
import com.solnetia.everkey.vpn.EverKeyVpnService
import com.solnetia.everkey.vpn.ShadowTunBuilder
import messaging.ChannelMessenger
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import outline.Outline
import pending.PendingStartFactory
import tunnel.TunnelState
import tunnel.TunnelStateNotifier
import xray.Xray

/**
 * The helpers keep their state in statics, which is why every test calls reset first.
 */
object DartSide {
    /**
     * Filled by listen with state or state:reason strings, in order of arrival; reset empties it.
     */
    val events = ArrayList<Any?>()

    /** Static state outlives a test in Robolectric's sandbox: every test starts from a stopped app. */
    fun reset() {
        // Dropping queued background work first keeps a health check posted by the previous test
        // from running in this one.
        EverKeyVpnService.backgroundHandler.removeCallbacksAndMessages(null)
        EverKeyVpnService.state = TunnelState.DISCONNECTED
        EverKeyVpnService.instance = null
        // A PendingStart stays completed once completed, so each test needs a fresh one.
        EverKeyVpnService.serviceReady = PendingStartFactory.create()
        ChannelHandler.pendingConnect = null
        TunnelStateNotifier.listener = null
        // Engines left running by an earlier test, including a failed one, are stopped here.
        Outline.stopTunnel()
        Xray.stopXray()
        ShadowTunBuilder.calls.clear()
        events.clear()
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** The replies of one method call on the VPN channel. */
    fun call(method: String, args: Map<String, Any?>? = null): List<Any?> {
        val replies = ArrayList<Any?>()
        // For connect the list may still be empty when returned, since its answer comes only after
        // the service starts.
        ChannelMessenger.shared().invokeMethod(MainActivity.VPN_CHANNEL, method, args) { replies.add(it) }
        // Idling first lets replies and events posted to loopers land before the list is returned.
        idle()
        return replies
    }

    /** Listens on the state channel; events keeps each state and its reason. */
    fun listen() = ChannelMessenger.shared().listen(MainActivity.STATE_CHANNEL) {
        val event = it as Map<*, *>
        // Example: state disconnected with reason user_requested is stored as
        // disconnected:user_requested, and with a null reason only the state is stored.
        events.add(if (event["reason"] == null) event["state"] else "${event["state"]}:${event["reason"]}")
    }

    /** Android's part: starts the service the app asked for, as Android would. */
    fun startRequestedService(): ServiceController<EverKeyVpnService> {
        val app = RuntimeEnvironment.getApplication() as Application
        // Takes the next intent the app asked Android to start.
        val intent = shadowOf(app).nextStartedService
        // startCommand(0, 1) means no flags and start id 1.
        val controller = Robolectric.buildService(EverKeyVpnService::class.java, intent).create().startCommand(0, 1)
        idle()
        return controller
    }

    /** Runs what is due on the main looper, then a due health check, then its events. */
    fun idle() {
        // Main looper first, then the background looper where the health check runs, then main
        // again, since the check's events are posted there.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(EverKeyVpnService.backgroundHandler.looper).idle()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
