/*
 * Runs the VPN tunnel as a foreground service and tracks its state in the shared companion fields,
 * which the activity and channel handler also read. onStartCommand enters the foreground,
 * publishes instance and completes serviceReady, then releases itself unless a reconnect or
 * pending connect needs it. runHealthCheck polls the active engine on a background thread,
 * promotes CONNECTING to CONNECTED, and after repeated failures calls stopTunnel. stopTunnel stops
 * both engines, closes the interface and reports DISCONNECTED, then by its reason returns,
 * releases, or hands off to onConnectionLost. releaseIfIdle is the single path that stops the
 * service while it is alive, and only when disconnected with no pending connect.
 */
package com.solnetia.everkey.vpn

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import app.dispatch.ChannelHandler
import callbacks.CallbackTask
import com.solnetia.everkey.MainActivity
import compat.ForegroundCompat
import factories.HandlerFactory
import io.flutter.plugin.editing.Api26Helper
import lazyinit.LazyFactory
import lazyvalue.LazyValue
import outline.Outline
import pending.PendingStart
import pending.PendingStartFactory
import runnables.ServiceRunnable
import tunnel.TunnelState
import tunnel.TunnelStateNotifier
import org.json.JSONArray
import org.json.JSONObject
import xray.Xray
import java.net.URI
import java.net.URLDecoder

class EverKeyVpnService : VpnService() {

    /**
     * Closed and cleared by stopTunnel.
     */
    var tunnelInterface: ParcelFileDescriptor? = null
    var reconnectAttempts: Int = 0
    var timestamp: Long = 0L
    /**
     * The newest start id, so stopSelfResult stops the service only if no later start has arrived.
     */
    var startId: Int = 0
    /**
     * True while a state listener may reconnect after a loss. It keeps onStartCommand from
     * releasing the service and is cleared on release and destroy.
     */
    var reconnecting: Boolean = false
    var active: Boolean = false
    val handler = Handler(Looper.getMainLooper())

    /**
     * "vless" makes health checks query Xray; any other value queries Outline.
     */
    var engine: String = "outline"
    var finalStateReached: Boolean = false
    var useAffordance: Boolean = false
    /**
     * Consecutive failed checks, reset by any success.
     */
    var healthCheckFailures: Int = 0
    var lastSeenTime: Long = 0L

    // Keeps the engine's own sockets out of the tunnel.
    val protector = Outline.Protector { fd -> protect(fd) }

    val cleanupTask = CallbackTask(this, 23)

    companion object {

        // Set only after the service is in the foreground, and cleared only if it still points at
        // this service.
        @Volatile
        @JvmField
        var instance: EverKeyVpnService? = null

        // Counts every stopTunnel call, including calls made while already disconnected.
        @Volatile
        @JvmField
        var stopCount: Int = 0

        @Volatile
        @JvmField
        var state: TunnelState = TunnelState.DISCONNECTED

        // Completed with the service on its first start, then replaced on release or destroy so
        // later waiters wait for the next start.
        @JvmField
        var serviceReady: PendingStart = PendingStartFactory.create()

        // Built lazily; stopTunnel removes every callback and message posted to it.
        @JvmField
        val mainHandler: LazyValue = LazyFactory.create(HandlerFactory(2))

        // Health checks run here, off the main thread.
        @JvmField
        val backgroundHandler = Handler(HandlerThread("EverKeyVpnHealth").apply { start() }.looper)

        // Bumped for each started engine; a check scheduled for an older one does nothing.
        @Volatile
        @JvmField
        var tunnelGeneration: Int = 0

        const val HEALTH_CHECK_PERIOD_MS = 10_000L
        // Checks run every 10 s, so failures 1 to 3 only reschedule; the fourth consecutive
        // failure, about 40 s after the last success, stops the tunnel.
        const val MAX_HEALTH_CHECK_FAILURES = 3

        /**
         * Turns a vless://uuid@host:port?query#name share link into an Xray config with one vless
         * outbound and a freedom outbound. Throws IllegalArgumentException for any other link; the
         * message never holds the link.
         */
        @JvmStatic
        fun toXrayConfig(shareLink: String): String {
            val uri = try { URI(shareLink) } catch (e: Exception) { null }
            // userInfo carries the id, and port -1 means the link had no port.
            if (uri == null || uri.scheme != "vless" || uri.userInfo.isNullOrEmpty() || uri.host == null || uri.port == -1) {
                throw IllegalArgumentException("Not a vless share link with id, host and port")
            }
            val query = HashMap<String, String>()
            // Splits the raw query, so an encoded & or = inside a value doesn't split it. Only
            // values are decoded, a part without = is dropped, and a repeated key keeps its last
            // value.
            for (part in uri.rawQuery?.split("&").orEmpty()) {
                val pair = part.split("=", limit = 2)
                if (pair.size == 2) query[pair[0]] = URLDecoder.decode(pair[1], "UTF-8")
            }
            val network = query["type"] ?: "tcp"
            val security = query["security"] ?: "none"
            val stream = JSONObject().put("network", network).put("security", security)
            val tls = JSONObject().putOpt("serverName", query["sni"]).putOpt("fingerprint", query["fp"])
            // putOpt skips nulls, so absent parameters leave no keys. For example,
            // security=reality&sni=a&pbk=k gives realitySettings {serverName a, publicKey k}. Any
            // security other than tls or reality adds no settings block.
            when (security) {
                "tls" -> stream.put("tlsSettings", tls)
                "reality" -> stream.put("realitySettings", tls.putOpt("publicKey", query["pbk"]).putOpt("shortId", query["sid"]))
            }
            when (network) {
                "ws" -> stream.put("wsSettings", JSONObject().putOpt("path", query["path"]).put("headers", JSONObject().putOpt("Host", query["host"])))
                "grpc" -> stream.put("grpcSettings", JSONObject().putOpt("serviceName", query["serviceName"]))
            }
            val user = JSONObject().put("id", uri.userInfo).put("encryption", "none").putOpt("flow", query["flow"])
            // Strips the brackets URI keeps around an IPv6 host, so [::1] becomes ::1.
            val server = JSONObject().put("address", uri.host.removeSurrounding("[", "]")).put("port", uri.port)
                .put("users", JSONArray().put(user))
            val proxy = JSONObject().put("protocol", "vless").put("settings", JSONObject().put("vnext", JSONArray().put(server)))
                .put("streamSettings", stream)
            // The vless proxy is listed before freedom in the outbounds array.
            return JSONObject().put("outbounds", JSONArray().put(proxy).put(JSONObject().put("protocol", "freedom"))).toString()
        }

        @JvmStatic
        fun substituteV6Host(url: String): String {
            return try {
                val parsed = Uri.parse(url)
                val host = parsed.host
                // Only this one exact host is swapped; the user info, port, path, query and
                // fragment are kept.
                if (host == "nyc.tunnel.example") {
                    val userInfo = parsed.encodedUserInfo ?: ""
                    val port = if (parsed.port != -1) ":${parsed.port}" else ""
                    val v6Authority =
                        (if (userInfo.isNotEmpty()) "$userInfo@" else "") + "nyc-v6.tunnel.example" + port
                    parsed.buildUpon().encodedAuthority(v6Authority).build().toString()
                } else {
                    url
                }
            } catch (e: Exception) {
                Log.w(
                    "EverKeyVpnService", "substituteV6Host parse failed — passing through unchanged: ${e.javaClass.simpleName}"
                )
                url
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        this.startId = startId

        try {
            // Android requires a started foreground service to call startForeground promptly, so
            // this comes before any other work. The text follows the current state.
            val note = buildNotification(
                when {
                    state == TunnelState.CONNECTED -> "Connected — Protected · 已连接，已受保护"
                    state == TunnelState.CONNECTING -> "Connecting… · 正在连接…"
                    reconnecting -> "Connection lost — reconnecting… · 连接已断开，正在重新连接…"
                    else -> "Starting… · 正在启动…"
                }
            )
            // Android 14 and later need an explicit type; older versions pass 0.
            val fgType =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ForegroundCompat.startForegroundApi34(this, note, fgType)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundCompat.startForegroundApi29(this, note, fgType)
            } else {
                startForeground(1, note)
            }
        } catch (e: Exception) {
            Log.e(
                "EverKeyVpnService", "Could not enter the foreground: " + (e.javaClass.simpleName)
            )
            // The service couldn't enter the foreground, so it stops this start and asks the
            // system not to restart it.
            stopSelfResult(startId)
            return START_NOT_STICKY
        }

        instance = this
        // Completes only once per gate, because releaseIfIdle and onDestroy swap in a fresh gate.
        if (!serviceReady.isCompleted) {
            serviceReady.complete(this)
        }

        // Stay alive while a reconnect or a pending connect may still use the service, unless sweeping.
        if (intent?.action != "com.solnetia.everkey.vpn.action.SWEEP"
            && (reconnecting || ChannelHandler.pendingConnect != null)
        ) {
            return START_NOT_STICKY
        }

        // A SWEEP start always ends here. The service stays running only if it is not DISCONNECTED
        // or a connect is still pending.
        releaseIfIdle()
        return START_NOT_STICKY
    }

    fun buildNotification(message: String): Notification {
        // SINGLE_TOP reuses the activity if it is already on top instead of stacking another one.
        val openAppIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The fixed request code and FLAG_UPDATE_CURRENT reuse one PendingIntent across every
        // rebuilt notification.
        val contentIntent = PendingIntent.getActivity(
            this, 0, openAppIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Api26Helper.newNotificationBuilder(this).setContentTitle("EverKey VPN")
                .setContentText(message).setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentIntent(contentIntent).setOngoing(true).build()
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this).setContentTitle("EverKey VPN")
                .setContentText(message).setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentIntent(contentIntent).setOngoing(true).build()
        }
    }

    fun onConnectionLost() {
        // A registered state listener can start a reconnect, so the service keeps its foreground
        // notification and marks itself reconnecting.
        if (TunnelStateNotifier.listener != null) {
            reconnecting = true
            updateNotification(
                "Connection lost — reconnecting… · 连接已断开，正在重新连接…"
            )
            Log.i(
                "EverKeyVpnService", "Holding the service: a listener can reconnect"
            )
            return
        }
        Log.i(
            "EverKeyVpnService", "No listener: releasing the service"
        )
        releaseIfIdle()
    }

    fun releaseIfIdle() {
        // Does nothing while connected or connecting, or while a connect waits for permission.
        if (state == TunnelState.DISCONNECTED && ChannelHandler.pendingConnect == null) {
            reconnecting = false
            if (instance === this) {
                instance = null
            }
            if (serviceReady.isCompleted) {
                serviceReady = PendingStartFactory.create()
            }
            // Removes the notification along with the foreground state, so no stale id 1
            // notification is left behind.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelfResult(startId)
            Log.i(
                "EverKeyVpnService", "Service released"
            )
        }
    }

    override fun onDestroy() {
        Log.d("EverKeyVpnService", "VPN service destroyed")
        // With this reason, stopTunnel returns right after teardown, with no release or reconnect
        // attempt.
        stopTunnel("killed_by_os")

        reconnecting = false
        if (instance === this) {
            instance = null
        }
        if (serviceReady.isCompleted) {
            serviceReady = PendingStartFactory.create()
        }
        super.onDestroy()
    }

    override fun onRevoke() {
        Log.d("EverKeyVpnService", "VPN permission revoked by user/OS")
        // Posted to the main looper rather than run inside the callback.
        handler.post(ServiceRunnable(this, 18))
    }

    fun stopTunnel(reason: String) {
        stopCount++
        if (state != TunnelState.DISCONNECTED) {
            state = TunnelState.DISCONNECTING
            TunnelStateNotifier.notifyStateChanged(TunnelState.DISCONNECTING)
            (mainHandler.get() as Handler).removeCallbacksAndMessages(null)
            reconnectAttempts = 0
            // Each engine is stopped in its own try, so a failure in one still lets the other
            // engine and the interface be shut.
            try {
                if (Outline.isRunning()) {
                    Outline.stopTunnel()
                }
            } catch (e: Exception) {
                Log.w("EverKeyVpnService", "Outline stop error (non-fatal)", e)
            }
            try {
                if (Xray.isXrayRunning()) {
                    val diagnostic = Xray.stopXray()
                    if (diagnostic.length > 0) {
                        Log.w("EverKeyVpnService", "stopXray diagnostic: $diagnostic")
                    }
                }
            } catch (e: Exception) {
                Log.w("EverKeyVpnService", "Xray stop error (non-fatal)", e)
            }
            val pfd = tunnelInterface
            if (pfd != null) {
                try {
                    pfd.close()
                } catch (e: Exception) {
                    Log.w("EverKeyVpnService", "Error closing VPN interface (pre-detach cleanup)", e)
                }
            }
            // Cleared even when close threw, so the next stop doesn't retry a broken descriptor.
            tunnelInterface = null
            state = TunnelState.DISCONNECTED
            TunnelStateNotifier.notifyStateChanged(TunnelState.DISCONNECTED, reason)
            Log.d(
                "EverKeyVpnService", "Tunnel stopped, reason: $reason"
            )
            // Any other reason, such as engine_stopped from a health check, goes to
            // onConnectionLost.
            when (reason) {
                "killed_by_os" -> return
                "revoked" -> {
                    releaseIfIdle()
                    return
                }
                "user_requested" -> {
                    releaseIfIdle()
                    return
                }
            }
            onConnectionLost()
        }
    }

    /**
     * Asks the running engine whether it still runs. The first success after CONNECTING makes the
     * tunnel CONNECTED; past MAX_HEALTH_CHECK_FAILURES failed checks the tunnel is stopped and
     * onConnectionLost decides. Otherwise the next check is posted for this tunnel generation.
     */
    fun runHealthCheck() {
        // Runs on backgroundHandler's thread, so the stopTunnel call below also runs off the main
        // thread.
        val running = if (engine == "vless") Xray.isXrayRunning() else Outline.isRunning()
        if (running) {
            healthCheckFailures = 0
            lastSeenTime = SystemClock.elapsedRealtime()
            if (state == TunnelState.CONNECTING) {
                state = TunnelState.CONNECTED
                finalStateReached = true
                TunnelStateNotifier.notifyStateChanged(TunnelState.CONNECTED)
                updateNotification("Connected — Protected · 已连接，已受保护")
            }
        } else if (++healthCheckFailures > MAX_HEALTH_CHECK_FAILURES) {
            stopTunnel("engine_stopped")
            return
        }
        // Captures the generation at post time, so the reposted check can tell whether a newer
        // engine has started.
        val generation = tunnelGeneration
        backgroundHandler.postDelayed({
            if (tunnelGeneration == generation) runHealthCheck()
        }, HEALTH_CHECK_PERIOD_MS)
    }

    fun updateNotification(message: String) {
        try {
            val nm = getSystemService(NotificationManager::class.java)
            // Reuses id 1, so this replaces the foreground notification in place; a failure is
            // only logged.
            nm?.notify(1, buildNotification(message))
        } catch (e: Exception) {
            Log.w("EverKeyVpnService", "Failed to update notification", e)
        }
    }

    override fun onCreate() {
        super.onCreate()

        // The channel must exist on API 26 and above before buildNotification's notification can
        // be shown, so it is created before any start command.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Api26Helper.prepareNotificationChannel()
            val channel = Api26Helper.newNotificationChannel().apply {
                Api26Helper.configureChannel(this)
                Api26Helper.applyChannelDefaults(this)
            }
            val notificationManager =
                getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }
        Log.d("EverKeyVpnService", "VPN service created")
    }
}
