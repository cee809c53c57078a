/*
 * Drives the VPN method channel end to end. DartSide plays the Dart side's calls and state
 * listener as well as Android's service start, while ShadowVpnService supplies consent and
 * ShadowTunBuilder records what the app asks of the platform. Every test starts from reset, a
 * launched MainActivity, a state listener and consent already given, so a connect needs only the
 * service start to finish. Replies to connect come late: the list stays empty until the service
 * has started, so tests check it after startRequestedService.
 */
package com.solnetia.everkey

import android.app.Activity
import android.content.Intent
import app.dispatch.ChannelHandler
import B2.MissingPlugin
import B2.PlatformError
import com.solnetia.everkey.DartSide.call
import com.solnetia.everkey.DartSide.events
import com.solnetia.everkey.DartSide.idle
import com.solnetia.everkey.DartSide.startRequestedService
import com.solnetia.everkey.vpn.EverKeyVpnService
import com.solnetia.everkey.vpn.ShadowTunBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import outline.Outline
import xray.Xray

@RunWith(RobolectricTestRunner::class)
class VpnChannelTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // Reset comes before the launch, so the new activity finds no state left by an earlier
        // test.
        DartSide.reset()
        activity = DartSide.launch()
        DartSide.listen()
        // A null prepare result means consent is already given, so connect asks for no dialog.
        ShadowVpnService.setPrepareResult(null)
    }

    private fun connect(key: String, engine: String? = null, interactive: Boolean? = null) =
        call("connect", mapOf("accessKey" to key, "engineType" to engine, "interactive" to interactive))

    @Test
    fun connectStartsTheServiceAndTheOutlineTunnel() {
        val replies = connect("ss://Y2hhY2hhMjA@example.org:8388")
        // Nothing is answered until Android has started the service.
        assertTrue(replies.isEmpty())
        val service = startRequestedService().get()
        assertEquals(listOf("connect_requested"), replies)
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        // The exact list fixes the order: one IPv4 address, the full IPv4 route, then two DNS
        // servers.
        assertEquals(listOf("address 10.111.222.1/24", "route 0.0.0.0/0", "dns 1.1.1.1", "dns 8.8.8.8"), ShadowTunBuilder.calls)
        assertTrue(Outline.isRunning())
        assertEquals(listOf("connecting", "connected"), events)
        assertEquals(listOf("connected"), call("getStatus"))
        // The notification permission is asked for once, after the first interactive connect.
        val asked = shadowOf(activity).lastRequestedPermission
        // Pins the request code of the permission request; a later request would put a new object
        // in lastRequestedPermission.
        assertEquals(24602, asked.requestCode)
        call("disconnect")
        connect("ss://Y2hhY2hhMjA@example.org:8388")
        startRequestedService()
        // The same object proves the second interactive connect asked for nothing.
        assertSame(asked, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun vlessKeepsTheAppOutAndRoutesIpv6() {
        val replies = connect("vless://0b7c@example.org:443?security=tls&sni=example.org#x", "vless")
        startRequestedService()
        assertEquals(listOf("connect_requested"), replies)
        assertTrue(Xray.isXrayRunning())
        // The vless engine excludes the app's own package from the tunnel and adds an IPv6 address
        // with a full IPv6 route.
        assertTrue(ShadowTunBuilder.calls.containsAll(listOf("disallowed com.solnetia.everkey", "address fdde:ad00::1/128", "route ::/0")))
    }

    @Test
    fun consentDialogThenTheUsersAnswer() {
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.action.CONSENT"))
        // With consent missing and interactive false, the answer comes at once and nothing is left
        // pending.
        assertEquals(listOf("consent_needed"), connect("ss://a@h:1", interactive = false))
        assertNull(ChannelHandler.pendingConnect)

        val denied = connect("ss://a@h:1")
        val consent = shadowOf(activity).nextStartedActivityForResult
        // The consent dialog is started for a result under the request code the test pins.
        assertEquals(24601, consent.requestCode)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        // Cancelling the dialog answers the waiting connect with a PERMISSION_DENIED error and
        // clears the pending request.
        assertEquals("PERMISSION_DENIED", (denied.single() as PlatformError).code)
        assertNull(ChannelHandler.pendingConnect)

        val granted = connect("ss://a@h:1")
        assertTrue(granted.isEmpty())
        // Granting consent lets the connect go on to the service start, which gives its answer.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        startRequestedService()
        assertEquals(listOf("connect_requested"), granted)
    }

    @Test
    fun connectRejectsBadInput() {
        // A blank key and a call with no arguments both fail at once with INVALID_KEY, without
        // starting any service.
        assertEquals("INVALID_KEY", (connect(" ").single() as PlatformError).code)
        assertEquals("INVALID_KEY", (call("connect").single() as PlatformError).code)

        // An unknown engine is only found out inside the service, which answers connect_failed,
        // keeps no instance and stops itself.
        val unknown = connect("ss://a@h:1", "wireguard")
        val service = startRequestedService().get()
        assertEquals(listOf("connect_failed"), unknown)
        assertNull(EverKeyVpnService.instance)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun aRefusedKeyFailsWithoutLoggingIt() {
        val replies = connect("vless://secret-id@example.org", "vless")
        startRequestedService()
        assertEquals(listOf("connect_failed"), replies)
        // A refused key gives connecting, error:error, then disconnected:error, and no log line
        // contains its id.
        assertEquals(listOf("connecting", "error:error", "disconnected:error"), events)
        assertFalse(ShadowLog.getLogs().any { it.msg.contains("secret-id") })

        events.clear()
        // A key with no scheme fails the same way, with no service start needed.
        assertEquals(listOf("connect_failed"), connect("not-a-key"))
        assertEquals(listOf("connecting", "error:error", "disconnected:error"), events)
    }

    @Test
    fun aSecondConnectFailsOrCancelsThePendingOne() {
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.action.CONSENT"))
        val first = connect("ss://a@h:1")
        // A second connect on the same handler fails at once and leaves the first one waiting.
        assertEquals(listOf("connect_failed"), connect("ss://a@h:1"))
        assertTrue(first.isEmpty())

        DartSide.launch() // a new activity's handler now answers the channel
        connect("ss://a@h:1")
        // A connect through a new activity's handler cancels the older pending request.
        assertEquals(listOf("cancelled"), first)
    }

    @Test
    fun disconnectStopsTheTunnelAndReleasesTheService() {
        connect("ss://a@h:1")
        val service = startRequestedService().get()
        events.clear()

        // Disconnect answers at once and reports disconnecting, then disconnected with reason
        // user_requested.
        assertEquals(listOf("disconnect_requested"), call("disconnect"))
        assertEquals(listOf("disconnecting", "disconnected:user_requested"), events)
        assertFalse(Outline.isRunning())
        assertNull(EverKeyVpnService.instance)
        // The service leaves the foreground and removes its notification.
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).notificationShouldRemoved)

        events.clear()
        // A second disconnect has nothing to stop, so it gives already_disconnected and a bare
        // disconnected event.
        assertEquals(listOf("already_disconnected"), call("disconnect"))
        assertEquals(listOf("disconnected"), events)
    }

    @Test
    fun disconnectCancelsAPendingConnect() {
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.action.CONSENT"))
        val pending = connect("ss://a@h:1")
        call("disconnect")
        // Disconnect answers a connect waiting for consent with cancelled and clears it.
        assertEquals(listOf("cancelled"), pending)
        assertNull(ChannelHandler.pendingConnect)

        // Cancelled while waiting for the service: the service's start neither starts nor answers it.
        ShadowVpnService.setPrepareResult(null)
        val waiting = connect("ss://a@h:1")
        call("disconnect")
        startRequestedService()
        assertEquals(listOf("cancelled"), waiting)
        assertFalse(Outline.isRunning())
    }

    @Test
    fun statusReleaseAndUnknownMethods() {
        assertEquals(listOf("disconnected"), call("getStatus"))
        // releaseService succeeds with a null reply.
        assertEquals(listOf(null), call("releaseService"))
        // Any method the channel does not know is answered with MissingPlugin.
        assertEquals(listOf(MissingPlugin), call("reboot"))
    }
}
