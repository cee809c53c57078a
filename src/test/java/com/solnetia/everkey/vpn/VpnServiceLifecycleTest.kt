package com.solnetia.everkey.vpn

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import com.solnetia.everkey.DartSide
import com.solnetia.everkey.DartSide.call
import com.solnetia.everkey.DartSide.events
import com.solnetia.everkey.DartSide.idle
import com.solnetia.everkey.DartSide.startRequestedService
import com.solnetia.everkey.MainActivity
import io.flutter.plugin.editing.Api26Helper
import java.time.Duration
import messaging.ChannelMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import org.json.JSONObject
import outline.Outline
import tunnel.TunnelState

@RunWith(RobolectricTestRunner::class)
class VpnServiceLifecycleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!

    @Before
    fun setUp() {
        DartSide.reset()
        DartSide.launch()
        DartSide.listen()
        ShadowVpnService.setPrepareResult(null)
    }

    private fun text(id: Int = 1) = notifications.activeNotifications.single { it.id == id }
        .notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    private fun connected(): EverKeyVpnService {
        call("connect", mapOf("accessKey" to "ss://a@example.org:8388"))
        val service = startRequestedService().get()
        return service
    }

    private fun nextCheck() {
        shadowOf(EverKeyVpnService.backgroundHandler.looper).idleFor(Duration.ofMillis(EverKeyVpnService.HEALTH_CHECK_PERIOD_MS))
        idle()
    }

    @Test
    fun theFirstHealthCheckConnectsThenChecksRepeat() {
        val service = connected()
        assertEquals(listOf("connecting", "connected"), events)
        assertEquals(TunnelState.CONNECTED, EverKeyVpnService.state)
        assertTrue(service.finalStateReached)
        assertEquals("Connected — Protected · 已连接，已受保护", text())

        Outline.stopTunnel()
        nextCheck()
        assertEquals(1, service.healthCheckFailures)
        // A check posted for an older tunnel does nothing.
        EverKeyVpnService.tunnelGeneration++
        nextCheck()
        assertEquals(1, service.healthCheckFailures)
    }

    @Test
    fun aLostEngineHoldsTheServiceForAListenerAndReconnectsAtOnce() {
        val service = connected()
        Outline.stopTunnel()
        repeat(EverKeyVpnService.MAX_HEALTH_CHECK_FAILURES + 1) { nextCheck() }
        assertEquals(listOf("connecting", "connected", "disconnecting", "disconnected:engine_stopped"), events)
        assertTrue(service.reconnecting)
        assertSame(service, EverKeyVpnService.instance)
        assertEquals("Connection lost — reconnecting… · 连接已断开，正在重新连接…", text())

        // The service is up and ready: the tunnel starts without another service start.
        assertEquals(listOf("connect_requested"), call("connect", mapOf("accessKey" to "ss://a@example.org:8388")))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun aLostEngineReleasesTheServiceWithoutAListener() {
        val service = connected()
        ChannelMessenger.shared().listen(MainActivity.STATE_CHANNEL, null)
        Outline.stopTunnel()
        repeat(EverKeyVpnService.MAX_HEALTH_CHECK_FAILURES + 1) { nextCheck() }
        assertFalse(service.reconnecting)
        assertNull(EverKeyVpnService.instance)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun startCommandEntersTheForegroundAndKeepsOrReleases() {
        EverKeyVpnService.state = TunnelState.CONNECTING
        val controller = Robolectric.buildService(EverKeyVpnService::class.java).create()
        assertNotNull(notifications.getNotificationChannel(Api26Helper.CHANNEL_ID))
        val service = controller.startCommand(0, 1).get()
        val note = shadowOf(service).lastForegroundNotification
        assertEquals("Connecting… · 正在连接…", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, service.foregroundServiceType)
        assertTrue(EverKeyVpnService.serviceReady.isCompleted)
        // Not idle: the service stays.
        assertSame(service, EverKeyVpnService.instance)

        // A held reconnect keeps it, unless the start is a sweep.
        EverKeyVpnService.state = TunnelState.DISCONNECTED
        service.reconnecting = true
        controller.startCommand(0, 2)
        assertSame(service, EverKeyVpnService.instance)
        controller.withIntent(Intent().setAction("com.solnetia.everkey.vpn.action.SWEEP")).startCommand(0, 3)
        assertNull(EverKeyVpnService.instance)
        assertEquals(3, shadowOf(service).stopSelfResultId)
    }

    @Test
    fun aStartThatCannotEnterTheForegroundIsStopped() {
        val service = Robolectric.buildService(EverKeyVpnService::class.java).create().get()
        shadowOf(service).setThrowInStartForeground(IllegalStateException("not allowed"))
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 7))
        assertEquals(7, shadowOf(service).stopSelfResultId)
        assertNull(EverKeyVpnService.instance)
    }

    @Test
    fun revokeReleasesAndDestroyDoesNot() {
        val revoked = connected()
        events.clear()
        revoked.onRevoke()
        idle()
        assertEquals(listOf("disconnecting", "disconnected:revoked"), events)
        assertTrue(shadowOf(revoked).isStoppedBySelf)

        val controller = Robolectric.buildService(EverKeyVpnService::class.java).create()
        EverKeyVpnService.state = TunnelState.CONNECTED
        events.clear()
        controller.destroy()
        idle()
        assertEquals(listOf("disconnecting", "disconnected:killed_by_os"), events)
        assertFalse(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun aLeftoverNotificationIsSweptAtLaunch() {
        notifications.notify(1, Notification.Builder(app, Api26Helper.CHANNEL_ID).setSmallIcon(android.R.drawable.ic_lock_lock).build())
        DartSide.launch()
        val sweep = shadowOf(app).nextStartedService
        assertEquals("com.solnetia.everkey.vpn.action.SWEEP", sweep.action)
        val service = Robolectric.buildService(EverKeyVpnService::class.java, sweep).create().startCommand(0, 1).get()
        assertNull(EverKeyVpnService.instance)
        assertTrue(shadowOf(service).notificationShouldRemoved)
    }

    @Test
    fun substituteV6HostSwapsOnlyTheNycHost() {
        assertEquals("wss://u:p@nyc-v6.tunnel.example:8443/x?y=1", EverKeyVpnService.substituteV6Host("wss://u:p@nyc.tunnel.example:8443/x?y=1"))
        assertEquals("https://nyc-v6.tunnel.example/", EverKeyVpnService.substituteV6Host("https://nyc.tunnel.example/"))
        assertEquals("wss://u%40x:p%2F@nyc-v6.tunnel.example/", EverKeyVpnService.substituteV6Host("wss://u%40x:p%2F@nyc.tunnel.example/"))
        assertEquals("https://ams.tunnel.example/", EverKeyVpnService.substituteV6Host("https://ams.tunnel.example/"))
    }

    @Test
    fun toXrayConfigReadsTheShareLink() {
        val link = "vless://0b7c@[2001:db8::1]:443?type=grpc&security=reality&sni=a.example&pbk=KEY&sid=ab&serviceName=svc&flow=xtls-rprx-vision#name"
        val proxy = JSONObject(EverKeyVpnService.toXrayConfig(link)).getJSONArray("outbounds").getJSONObject(0)
        val server = proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("2001:db8::1:443", server.getString("address") + ":" + server.getInt("port"))
        assertEquals("0b7c xtls-rprx-vision", server.getJSONArray("users").getJSONObject(0).run { getString("id") + " " + getString("flow") })
        val stream = proxy.getJSONObject("streamSettings")
        assertEquals("grpc reality", stream.getString("network") + " " + stream.getString("security"))
        assertEquals("a.example KEY ab", stream.getJSONObject("realitySettings").run { "${getString("serverName")} ${getString("publicKey")} ${getString("shortId")}" })
        assertEquals("svc", stream.getJSONObject("grpcSettings").getString("serviceName"))

        val plain = JSONObject(EverKeyVpnService.toXrayConfig("vless://id@example.org:80")).getJSONArray("outbounds")
        assertEquals("tcp none", plain.getJSONObject(0).getJSONObject("streamSettings").run { getString("network") + " " + getString("security") })
        assertEquals("freedom", plain.getJSONObject(1).getString("protocol"))
        assertTrue(runCatching { EverKeyVpnService.toXrayConfig("vless://id@example.org") }.exceptionOrNull() is IllegalArgumentException)
    }
}
