/*
 * Runs several unrelated jobs through one class. The constructor used fixes an integer variant,
 * and that variant decides what the two untyped slots first and second hold. In the VPN role
 * (variant 2), w answers channel calls: connect checks the request, records it in the shared
 * pendingConnect, asks for VPN consent when needed and moves on to startService, which reuses or
 * starts EverKeyVpnService and then calls startTunnel to build the TUN interface and launch the
 * Outline or Xray engine. Other variants forward key events, look up transport backends from
 * manifest metadata, write billing log records, continue Firebase sign-in task chains and wrap
 * flows. Methods cast first and second to the types their own variant stored, so calling one on an
 * instance built for another variant fails at the cast.
 */
package app.dispatch

import J1.T_2
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.BaseBundle
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.util.LongSparseArray
import android.view.KeyEvent
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.solnetia.everkey.MainActivity
import com.solnetia.everkey.vpn.EverKeyVpnService
import com.google.android.datatransport.Encoding
import com.google.android.datatransport.cct.CCTDestination
import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.internal.firebase_auth_api.zzae
import com.google.android.gms.internal.firebase_auth_api.zzaem
import com.google.android.gms.internal.firebase_auth_api.zzaeu
import com.google.android.gms.internal.firebase_auth_api.zzahk
import com.google.android.gms.internal.firebase_auth_api.zzv
import com.google.android.gms.internal.play_billing.zze
import com.google.android.gms.internal.play_billing.zzjz
import com.google.android.gms.internal.play_billing.zzkd
import com.google.android.gms.internal.play_billing.zzks
import com.google.android.gms.internal.play_billing.zzku
import com.google.android.gms.internal.play_billing.zzlk
import com.google.android.gms.internal.play_billing.zzlq
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.recaptcha.Recaptcha
import com.google.android.recaptcha.RecaptchaTasksClient
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.internal.GenericIdpActivity
import com.google.firebase.auth.internal.RecaptchaActivity
import io.flutter.plugin.editing.Api26Helper
import java.lang.reflect.InvocationTargetException
import java.util.Collections
import java.util.PriorityQueue
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import org.json.JSONObject
import outline.Outline
import tunnel.PendingRequest
import tunnel.TunnelState
import tunnel.TunnelStateNotifier
import xray.Xray

/**
 * onComplete, then and collect switch on variant. The other methods assume the variant whose
 * constructor stored the matching objects in first and second.
 */
class ChannelHandler : F_2, C2.n, r2.t_2, y0.b_2, Continuation<Any?, Any?>, OnCompleteListener<Any?>, Flow<Any?> {
    // Selects which of the handled roles this instance plays.
    val variant: Int
    /**
     * Main object of the variant, for example the MainActivity, the key event channel, the billing
     * context or the upstream flow.
     */
    var first: Any? = null
    /**
     * Second object of the variant, for example the coroutine scope, the billing transport, the
     * cached backend map or a lambda.
     */
    var second: Any? = null

    companion object {
        private const val TAG = "VpnChannelHandler"

        /**
         * Holds the one connect request still waiting for consent or for the service, and is
         * shared by all instances. A request whose id no longer matches this slot counts as
         * cancelled or replaced.
         */
        var pendingConnect: PendingRequest? = null
        /**
         * w increments this before use, so the first request gets id 1 and no id repeats while the
         * process lives.
         */
        var connectRequestId: Long = 0
        var instance: ChannelHandler? = null

        /**
         * Cancel a pending connect request. Called when a newer connect() supersedes this one or when disconnect()
         * is called.
         */
        fun cancelConnect(pr: PendingRequest) {
            // The shared slot is cleared only while it still holds this request, so cancelling an
            // already replaced request leaves the newer one in place. The request's result is
            // answered with "cancelled" in both cases.
            if (pendingConnect?.id == pr.id) pendingConnect = null
            Log.i(TAG, "Connect request ${pr.id} cancelled")
            (pr.result as B2.m_2).c("cancelled")
        }
    }

    constructor(variant: Int) {
        this.variant = variant
    }

    constructor(variant: Int, first: Any?, second: Any?) {
        this.variant = variant
        this.first = first
        this.second = second
    }

    constructor(second: Any?, first: Any?, variant: Int, marker: Boolean) {
        this.variant = variant
        this.first = first
        this.second = second
    }

    /**
     * Builds the billing logger (variant 1). first holds the logging context info, and second
     * holds a transport object whose config comes from the CCT backend factory.
     */
    constructor(context: Context, info: zzku) {
        variant = 1
        val transport = T.b_2(1)
        try {
            w0.n.b(context)
            val factory = w0.n.a().c(CCTDestination.INSTANCE)
            // The factory's supported set must contain the "proto" encoding; otherwise the
            // IllegalArgumentException below is thrown and caught at once.
            val encoding = Encoding.of("proto")
            T_2(17)
            val supported = factory.a as Set<*>
            if (!supported.contains(encoding)) {
                val message = String.format(
                        "%s is not supported byt this factory. Supported encodings are: %s.",
                        encoding,
                        supported
                )
                throw IllegalArgumentException(message)
            }
            // The config copies the factory's two values plus the chosen encoding onto the
            // transport.
            val config = r2.v_2()
            config.a = factory.b
            config.b = encoding
            config.c_2 = factory.c_2
            transport.c_2 = config
        } catch (e: Throwable) {
            // Any failure during setup, including the unsupported encoding, only sets the
            // transport's b flag and does not leave the constructor, so the logger is still
            // created.
            transport.b = true
        }
        second = transport
        first = info
    }

    /**
     * Parses a JSON string (variant 0). first keeps the whole object, and second keeps a list with
     * one Product per object in the "products" array.
     */
    constructor(json: String) {
        variant = 0
        val obj = JSONObject(json)
        first = obj
        // A missing "products" key gives an empty list. Entries that are not objects are skipped,
        // so [{...}, 5] yields one Product.
        val array = obj.optJSONArray("products")
        val list = ArrayList<Any>()
        if (array != null) {
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i)
                if (item != null) {
                    list.add(Product(item))
                }
            }
        }
        second = list
    }

    /**
     * Prepares the bundles for a provider sign-in (variant 9). first is the outer bundle with API
     * key, provider id, client version, tenant, app name and custom auth domain. second is the
     * custom parameter bundle stored under KEY_PROVIDER_CUSTOM_PARAMS, which putParameters fills
     * later.
     */
    constructor(providerId: String, auth: FirebaseAuth) {
        variant = 9
        val bundle = Bundle()
        first = bundle
        val customParams = Bundle()
        second = customParams
        val app = auth.a
        app.a()
        bundle.putString("com.google.firebase.auth.KEY_API_KEY", app.c_2.a)
        bundle.putString("com.google.firebase.auth.KEY_PROVIDER_ID", providerId)
        bundle.putBundle("com.google.firebase.auth.KEY_PROVIDER_CUSTOM_PARAMS", customParams)
        bundle.putString("com.google.firebase.auth.internal.CLIENT_VERSION", zzaeu.zza().zzb())
        bundle.putString("com.google.firebase.auth.KEY_TENANT_ID", auth.b())
        app.a()
        bundle.putString("com.google.firebase.auth.KEY_FIREBASE_APP_NAME", app.b)
        bundle.putString("com.google.firebase.auth.KEY_CUSTOM_AUTH_DOMAIN", auth.B)
    }

    /**
     * Key event role (variant 3). first is the channel that events go out on, and second is the
     * M1.I_2 whose a receives each event's unicodeChar in a.
     */
    constructor(channel: Q0.i_2) {
        variant = 3
        second = M1.I_2()
        first = channel
    }

    /**
     * VPN role (variant 2). Because of the SupervisorJob, one failed child coroutine waiting for
     * the service does not cancel the others in this main-thread scope.
     */
    constructor(activity: MainActivity) {
        variant = 2
        first = activity
        second = CoroutineScope(Dispatchers.Main + SupervisorJob())
    }

    constructor() {
        variant = 4
        first = LongSparseArray<Any>()
        second = PriorityQueue<Any>()
    }

    /**
     * Backend registry (variant 7). second stays null until the first getBackendFactory call
     * builds the name-to-class map.
     */
    constructor(context: Context) {
        variant = 7
        second = null
        first = context
    }

    /**
     * Turns a key event into a map message and sends it on the channel. The callback is passed
     * along, wrapped in S1.k_2 and B2.d_2, to receive the reply.
     */
    override fun a(event: KeyEvent, callback: T.b_2) {
        val action = event.action
        // Only ACTION_DOWN and ACTION_UP are forwarded. Other actions are answered with false right
        // away.
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) {
            callback.a(false)
            return
        }
        val character = (second as M1.I_2).a(event.unicodeChar)
        // Only DOWN and UP get past the check above, so any action that is not DOWN here is
        // ACTION_UP.
        val isKeyUp = action != KeyEvent.ACTION_DOWN
        val reply = S1.k_2(callback, 5)
        val channel = first as Q0.i_2
        val map = HashMap<String, Any>()
        map["type"] = if (isKeyUp) "keyup" else "keydown"
        map["keymap"] = "android"
        map["flags"] = event.flags
        // plainCodePoint is the character with no meta keys, while codePoint uses the event's own
        // meta state, so Shift+A gives 97 and 65.
        map["plainCodePoint"] = event.getUnicodeChar(0)
        map["codePoint"] = event.unicodeChar
        map["keyCode"] = event.keyCode
        map["scanCode"] = event.scanCode
        map["metaState"] = event.metaState
        map["character"] = character.toString()
        map["source"] = event.source
        map["deviceId"] = event.deviceId
        map["repeatCount"] = event.repeatCount
        (channel.b as B1.l_2).C(map, B2.d_2(reply, 0))
    }

    /**
     * Copies each entry into the custom parameter bundle. Keys and values must both be String, or
     * the cast throws, for example on a null or an Int value.
     */
    fun putParameters(map: Map<*, *>) {
        for ((key, value) in map) {
            (second as Bundle).putString(key as String, value as String)
        }
    }

    /**
     * Finds the backend factory class registered under name and creates it by reflection. The
     * name-to-class map is read from the TransportBackendDiscovery service metadata on the first
     * call and then cached in second.
     */
    fun getBackendFactory(name: String): CctBackendFactory? {
        // null means the map is not loaded yet. After the first call second holds a map, possibly
        // empty, so the metadata is read once per instance.
        if (second == null) {
            val context = first as Context
            val bundle: BaseBundle? = try {
                val packageManager = context.packageManager
                if (packageManager == null) {
                    Log.w("BackendRegistry", "Context has no PackageManager.")
                    null
                } else {
                    val serviceInfo = packageManager.getServiceInfo(
                            ComponentName(context, TransportBackendDiscovery::class.java),
                            PackageManager.GET_META_DATA
                    )
                    if (serviceInfo != null) {
                        serviceInfo.metaData
                    } else {
                        Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.")
                        null
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w("BackendRegistry", "Application info not found.")
                null
            }
            val map: Map<String, String>
            if (bundle == null) {
                Log.w("BackendRegistry", "Could not retrieve metadata, returning empty list of transport backends.")
                map = Collections.emptyMap()
            } else {
                val backends = HashMap<String, String>()
                for (key in bundle.keySet()) {
                    val value = bundle.get(key)
                    // Only String values under keys that start with "backend:" count. Key
                    // "backend:com.x.Factory" with value "cct, alt" maps both cct and alt to
                    // com.x.Factory, because substring(8) drops the 8-character prefix.
                    if (value is String && key.startsWith("backend:")) {
                        for (part in value.split(",")) {
                            val trimmed = part.trim { it <= ' ' }
                            // Blank pieces, such as the middle of "a, ,b", are skipped. A name
                            // listed under two keys keeps the key read last.
                            if (trimmed.isNotEmpty()) {
                                backends[trimmed] = key.substring(8)
                            }
                        }
                    }
                }
                map = backends
            }
            second = map
        }
        // A name missing from the map returns null without any reflection.
        val className = (second as Map<*, *>)[name] as String? ?: return null
        // The class must extend CctBackendFactory and have a no-argument constructor. The
        // class-loading, access and construction failures caught below are logged and end in the
        // null return.
        try {
            return Class.forName(className)
                    .asSubclass(CctBackendFactory::class.java)
                    .getDeclaredConstructor()
                    .newInstance()
        } catch (e: ClassNotFoundException) {
            Log.w("BackendRegistry", "Class $className is not found.", e)
        } catch (e: IllegalAccessException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", e)
        } catch (e: InstantiationException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", e)
        } catch (e: NoSuchMethodException) {
            Log.w("BackendRegistry", "Could not instantiate $className", e)
        } catch (e: InvocationTargetException) {
            Log.w("BackendRegistry", "Could not instantiate $className", e)
        }
        return null
    }

    /**
     * Posts the result to callback on the executor in second. Code 0 sends result.a through A1.n,
     * and any other code sends only the code through z.a_2.
     */
    fun dispatchResult(result: z.g_2) {
        val code = result.b
        val executor = second as y.a_2
        val callback = first as r2.k_2
        if (code == 0) {
            executor.execute(A1.n(callback, result.a, 25, false))
            return
        }
        executor.execute(z.a_2(callback, code))
    }

    /**
     * Dispatch the actual tunnel start to the service. Called after the service instance is confirmed alive.
     */
    fun startTunnel(pr: PendingRequest, service: EverKeyVpnService) {
        // Consume the pending request
        pendingConnect = null

        val accessKey = pr.accessKey as String
        val engineType = pr.engineType as String
        // Decides the final answer: only a fully started engine reports "connect_requested", and
        // every other path reports "connect_failed".
        var started = false

        // A tunnel that is connected, connecting or disconnecting is left alone. A start is tried
        // only from any other state.
        if (EverKeyVpnService.state != TunnelState.CONNECTED &&
                        EverKeyVpnService.state != TunnelState.CONNECTING &&
                        EverKeyVpnService.state != TunnelState.DISCONNECTING
        ) {
            // Only the two known engines are accepted; anything else goes to the rejecting else
            // branch below.
            if (engineType == "outline" || engineType == "vless") {
                service.finalStateReached = false
                service.useAffordance = false

                // The state is set to CONNECTING and announced before anything is built, so a
                // later startTunnel call during this setup is turned away by the gate above.
                EverKeyVpnService.state = TunnelState.CONNECTING
                TunnelStateNotifier.notifyStateChanged(TunnelState.CONNECTING)
                service.updateNotification("Connecting… · 正在连接…")

                // Any exception from building, establishing or starting the engine lands in the
                // catch below, which resets the state and frees the interface.
                try {
                    // 1. Build the VpnService.Builder with shared config.
                    val builder =
                            service
                                    .Builder()
                                    .setSession("EverKey VPN")
                                    .addAddress("10.111.222.1", 24)
                                    .addRoute("0.0.0.0", 0) // IPv4 default
                                    .addDnsServer("1.1.1.1")
                                    .addDnsServer("8.8.8.8")
                                    .setMtu(1500)
                                    .setBlocking(false)

                    // vless-specific tweaks: cover IPv6 in the TUN and
                    // keep our own process out of it.
                    if (engineType == "vless") {
                        try {
                            builder.addDisallowedApplication(service.packageName)
                        } catch (e: PackageManager.NameNotFoundException) {
                            Log.e(
                                    "EverKeyVpnService",
                                    "addDisallowedApplication failed — cannot start VLESS safely",
                                    e,
                            )
                            throw RuntimeException(
                                    "VLESS requires addDisallowedApplication: ${e.message}"
                            )
                        }
                        builder.addAddress("fdde:ad00::1", 128)
                        builder.addRoute("::", 0)
                        builder.addDnsServer("2606:4700:4700::1111")
                        builder.addDnsServer("2001:4860:4860::8888")
                    }

                    // 2. Establish TUN
                    val pfd = builder.establish()
                    // The PFD is stored before the null check so the catch block can see what the
                    // service still owns. establish returns null when the app is not prepared or
                    // its consent was revoked.
                    service.tunnelInterface = pfd
                    if (pfd == null) {
                        throw RuntimeException("Failed to establish VPN TUN interface")
                    }
                    // detachFd hands the raw descriptor number on to the engine call below.
                    val tunFd = pfd.detachFd()

                    // The fd now belongs to the engine; closing the detached PFD is a no-op.
                    try {
                        service.tunnelInterface?.close()
                    } catch (e: Exception) {
                        Log.d("EverKeyVpnService", "ParcelFileDescriptor close after detach (expected no-op)")
                    }
                    // Clearing tunnelInterface after the detach keeps the catch block from closing
                    // a descriptor the engine now uses.
                    service.tunnelInterface = null

                    // 3. Start the correct underlying Engine
                    if (engineType == "outline") {
                        Outline.registerProtector(service.protector)
                        // An empty error string means success. Any text becomes an exception and
                        // is handled by the catch.
                        val err = Outline.startTunnel(tunFd.toLong(), accessKey)
                        if (err.isNotEmpty()) {
                            throw RuntimeException("Outline error: $err")
                        }
                    } else {
                        // vless — accessKey carries the share link
                        val err = Xray.startXray(tunFd.toLong(), EverKeyVpnService.toXrayConfig(accessKey))
                        if (err.isNotEmpty()) {
                            throw RuntimeException("Xray error: $err")
                        }
                    }

                    // Engine initialized: reset health state and schedule the first check
                    // for this tunnel generation.
                    service.engine = engineType
                    // Removing every queued post first drops health checks scheduled for an
                    // earlier tunnel.
                    EverKeyVpnService.backgroundHandler.removeCallbacksAndMessages(null)
                    service.healthCheckFailures = 0
                    // Each successful start raises the generation, and the check below captures
                    // that value. A check posted for generation 3 does nothing once a later start
                    // has moved the counter to 4.
                    EverKeyVpnService.tunnelGeneration++
                    val scheduledGeneration = EverKeyVpnService.tunnelGeneration
                    service.lastSeenTime = SystemClock.elapsedRealtime()
                    val engineTag = service.engine
                    EverKeyVpnService.backgroundHandler.postDelayed({
                        if (EverKeyVpnService.tunnelGeneration != scheduledGeneration) {
                            Log.w(
                                    "EverKeyVpnService",
                                    "First HEALTH_CHECK gated: generation mismatch (scheduled=$scheduledGeneration, current=${EverKeyVpnService.tunnelGeneration})",
                            )
                            return@postDelayed
                        }
                        Log.d(
                                "EverKeyVpnService",
                                "First HEALTH_CHECK fired for $engineTag tunnel (generation=$scheduledGeneration)",
                        )
                        service.runHealthCheck()
                    }, 0L)
                    Log.i("EverKeyVpnService", "Engine started; waiting for the first check")
                    // Set only after every step above succeeded.
                    started = true
                } catch (e: Exception) {
                    // Strip share links from the exception message before logging it.
                    val rawMsg = e.message ?: e.javaClass.simpleName
                    val safeMsg = rawMsg
                        .replace(Regex("\"(vless|ss)://[^\"]*\""), "\"\$1://[removed]\"")
                        .replace(Regex("(vless|ss)://\\S*"), "\$1://[removed]")
                    Log.e("EverKeyVpnService", "Failed to start tunnel: $safeMsg")
                    // The failure is announced first as ERROR and then as DISCONNECTED, both with
                    // the reason "error", so listeners see the error before the resting state.
                    EverKeyVpnService.state = TunnelState.ERROR
                    TunnelStateNotifier.notifyStateChanged(TunnelState.ERROR, "error")
                    // Close a PFD we still own when the failure came before detachFd().
                    val pfd = service.tunnelInterface
                    // Non-null here only when the failure came after establish and before
                    // tunnelInterface was cleared after detachFd.
                    if (pfd != null) {
                        try {
                            pfd.close()
                        } catch (e4: Exception) {
                            Log.w("EverKeyVpnService", "Error closing VPN interface (pre-detach cleanup)", e4)
                        }
                    }
                    service.tunnelInterface = null

                    EverKeyVpnService.state = TunnelState.DISCONNECTED
                    TunnelStateNotifier.notifyStateChanged(TunnelState.DISCONNECTED, "error")

                    // onConnectionLost runs only after the state already reads DISCONNECTED.
                    service.onConnectionLost()
                }
            } else {
                Log.e("EverKeyVpnService", "Unknown engineType: $engineType — rejecting")
                // An unknown engine leaves the state untouched. The service is released only when
                // useAffordance is false.
                if (!service.useAffordance) {
                    service.releaseIfIdle()
                }
            }
        } else {
            // An ignored start still answers below, with connect_failed.
            Log.w("EverKeyVpnService", "State is ${EverKeyVpnService.state} — ignoring startTunnel")
        }

        // Resolve the Dart Future.
        (pr.result as B2.m_2).c(if (started) "connect_requested" else "connect_failed")

        // Ask once for the notification permission after an interactive connect.
        if (started && pr.interactive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val activity = first as MainActivity
            // The permission prompt needs a live activity. A finishing or destroyed one is
            // skipped, and the flag stays unset so a later connect can ask.
            if (!activity.isFinishing && !activity.isDestroyed) {
                val prefs = activity.getSharedPreferences("everkey_vpn_native", Context.MODE_PRIVATE)
                if (!prefs.getBoolean("notification_permission_asked", false)) {
                    // The flag is written before the grant check, so the app asks at most once
                    // whether the user allows, denies or had already granted it.
                    prefs.edit().putBoolean("notification_permission_asked", true).apply()
                    // The request is skipped when the permission is already granted.
                    if (activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                        activity.requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 24602)
                    }
                }
            }
        }
    }

    /**
     * Start the VPN service and wire up state observation. Called from connect() when permission is already granted,
     * or after the user consents.
     */
    fun startService(pr: PendingRequest) {
        // Any synchronous failure below, such as the service start being refused, answers
        // SERVICE_ERROR and clears the pending slot if it still holds this request.
        try {
            // Reuse existing service instance if alive, otherwise start it and wait until it is ready
            val existingService = EverKeyVpnService.instance
            // A live instance is used only once serviceReady has completed; otherwise the start
            // path below runs even if instance is set.
            if (existingService != null && EverKeyVpnService.serviceReady.isCompleted) {
                startTunnel(pr, existingService)
                return
            }

            // The ready job is captured before the start call, and the coroutine below joins this
            // captured job.
            val ready = EverKeyVpnService.serviceReady
            val intent = Intent(first as MainActivity, EverKeyVpnService::class.java)
            // From Android O on, the service is started through startForegroundService; older
            // versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Api26Helper.startForegroundService(first as MainActivity, intent)
            } else {
                (first as MainActivity).startService(intent)
            }
            (second as CoroutineScope).launch {
                // join suspends on the main scope without blocking the UI thread until
                // serviceReady completes.
                ready.join()
                // A request cancelled or replaced while waiting has already been answered.
                if (pendingConnect?.id != pr.id) return@launch
                // If instance is still null after readiness, the request fails with SERVICE_ERROR.
                val service = EverKeyVpnService.instance
                if (service != null) {
                    startTunnel(pr, service)
                } else {
                    Log.e(TAG, "Service started but instance is null")
                    if (pendingConnect?.id == pr.id) pendingConnect = null
                    (pr.result as B2.m_2).a(null, "SERVICE_ERROR", "VPN service could not start")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start VPN service: ${e.javaClass.simpleName}")
            if (pendingConnect?.id == pr.id) pendingConnect = null
            (pr.result as B2.m_2).a(null, "SERVICE_ERROR", "VPN service could not start")
        }
    }

    /**
     * Builds an x0.e from the Context in first's b and the value returned by second's get().
     */
    override fun get(): Any {
        val context = (first as h2.c).b as Context
        val clock = (second as D0.e).get()
        return x0.e(context, clock)
    }

    /**
     * Builds a record from zzlk.zzc(), attaches the logging context in first and the entry, and
     * passes the record to the transport in second. A null entry is dropped, and any exception is
     * logged under BillingLogger instead of thrown.
     */
    fun logEntry(entry: zzjz?) {
        if (entry == null) {
            return
        }
        try {
            val builder = zzlk.zzc()
            builder.zzo(first as zzku)
            builder.zza(entry)
            (second as T.b_2).f(builder.zzf() as zzlk)
        } catch (e: Throwable) {
            zze.zzm("BillingLogger", "Unable to log.", e)
        }
    }

    fun logEntryWithCode(entry: zzjz?, code: Int) {
        try {
            // Rebuilds the context in first with the code set, so this record and every later
            // record from this logger carry that code.
            val builder = (first as zzku).zzn() as zzks
            builder.zza(code)
            first = builder.zzf() as zzku
            logEntry(entry)
        } catch (e: Throwable) {
            zze.zzm("BillingLogger", "Unable to log.", e)
        }
    }

    /**
     * Same record flow as logEntry, with an outcome as payload; a null outcome is dropped.
     */
    fun logOutcome(outcome: zzkd?) {
        if (outcome == null) {
            return
        }
        try {
            val builder = zzlk.zzc()
            builder.zzo(first as zzku)
            builder.zzm(outcome)
            (second as T.b_2).f(builder.zzf() as zzlk)
        } catch (e: Throwable) {
            zze.zzm("BillingLogger", "Unable to log.", e)
        }
    }

    /**
     * Same record flow as logEntry, with a summary as payload.
     */
    fun logSummary(summary: zzlq?) {
        try {
            val builder = zzlk.zzc()
            builder.zzo(first as zzku)
            builder.zzp(summary)
            (second as T.b_2).f(builder.zzf() as zzlk)
        } catch (e: Throwable) {
            zze.zzm("BillingLogger", "Unable to log.", e)
        }
    }

    /**
     * Opens the Uri from the finished task. Variant 11 does this for GenericIdpActivity and any
     * other variant for RecaptchaActivity.
     */
    override fun onComplete(task: Task<Any?>) {
        when (variant) {
            11 -> {
                GenericIdpActivity.H
                val viewIntent = Intent("android.intent.action.VIEW")
                val activity = first as GenericIdpActivity
                val info = activity.packageManager.resolveActivity(viewIntent, 0)
                val applicationId = second as String
                // If no activity resolves a plain VIEW intent, the link is not opened, and
                // zzaem.zzb receives the activity and the application id.
                if (info != null) {
                    val services = activity.packageManager.queryIntentServices(
                            Intent("android.support.customtabs.action.CustomTabsService"),
                            0
                    )
                    // Custom Tabs are used only when some service answers the CustomTabsService
                    // action; otherwise a plain VIEW intent opens the link.
                    if (services != null && !services.isEmpty()) {
                        val tabsIntent = CustomTabsIntent.Builder().build()
                        Log.i("GenericIdpActivity", "Opening IDP Sign In link in a custom chrome tab.")
                        val uri = task.result as Uri
                        val launchIntent = tabsIntent.intent
                        launchIntent.data = uri
                        ContextCompat.startActivity(activity, launchIntent, tabsIntent.startAnimationBundle)
                    } else {
                        val browserIntent = Intent("android.intent.action.VIEW", task.result as Uri)
                        // The application id extra lets the browser reuse one window for this app.
                        // NO_HISTORY keeps the page off the back stack, and NEW_TASK starts it in
                        // its own task.
                        browserIntent.putExtra("com.android.browser.application_id", applicationId)
                        Log.i("GenericIdpActivity", "Opening IDP Sign In link in a browser window.")
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(browserIntent)
                    }
                } else {
                    Log.e("GenericIdpActivity", "Device cannot resolve intent for: android.intent.action.VIEW")
                    zzaem.zzb(activity, applicationId)
                }
            }
            else -> {
                RecaptchaActivity.H
                val viewIntent = Intent("android.intent.action.VIEW")
                val activity = first as RecaptchaActivity
                val info = activity.packageManager.resolveActivity(viewIntent, 0)
                val applicationId = second as String
                if (info != null) {
                    val services = activity.packageManager.queryIntentServices(
                            Intent("android.support.customtabs.action.CustomTabsService"),
                            0
                    )
                    if (services != null && !services.isEmpty()) {
                        val tabsIntent = CustomTabsIntent.Builder().build()
                        val launchIntent = tabsIntent.intent
                        // Unlike the variant 11 branch, the Custom Tabs intent here also gets
                        // FLAG_ACTIVITY_NO_HISTORY and FLAG_ACTIVITY_NEW_TASK.
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        launchIntent.data = task.result as Uri
                        ContextCompat.startActivity(activity, launchIntent, tabsIntent.startAnimationBundle)
                    } else {
                        val browserIntent = Intent("android.intent.action.VIEW", task.result as Uri)
                        browserIntent.putExtra("com.android.browser.application_id", applicationId)
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(browserIntent)
                    }
                } else {
                    Log.e("RecaptchaActivity", "Device cannot resolve intent for: android.intent.action.VIEW")
                    zzaem.zzb(activity, applicationId)
                }
            }
        }
    }

    /**
     * Continues a task chain. Variant 10 finishes a sign-in with the code from the task's result,
     * and any other variant turns the task's config result into a reCAPTCHA client task.
     */
    override fun then(task: Task<Any?>): Any? {
        when (variant) {
            10 -> {
                val result = task.result as x1.p_2
                val auth = FirebaseAuth.getInstance(u1.g_2.e((second as x1.o_2).c))
                val code = result.a
                Preconditions.checkNotNull(code)
                val settings = first as x1.b_2
                // The code must be non-null and non-empty; the checks throw otherwise, which fails
                // the continuation.
                Preconditions.checkNotEmpty(code)
                val languageCode = auth.i
                // The auth instance's language code, when set, is copied into settings.o before
                // the call.
                if (languageCode != null) {
                    settings.o = languageCode
                }
                return auth.e.zza(auth.a, settings, code)
            }
            else -> {
                val clientTask: Task<RecaptchaTasksClient>
                // A failed task becomes a failed client task that carries its message wrapped in
                // y1.u_2; the message must be non-null.
                if (!task.isSuccessful) {
                    val exception = task.exception
                    Preconditions.checkNotNull(exception)
                    val message = exception!!.message
                    Preconditions.checkNotNull(message)
                    clientTask = Tasks.forException(y1.u_2(message))
                } else {
                    val result = task.result as zzahk
                    val siteKeyPath = result.zza()
                    if (zzae.zzc(siteKeyPath)) {
                        val message = A1.o_2.g(
                                "No Recaptcha Enterprise siteKey configured for tenant/project ",
                                first as String
                        )
                        clientTask = Tasks.forException(y1.u_2(message))
                    } else {
                        // The path must split on '/' into exactly four parts, and the fourth part
                        // is the key. "projects/p/keys/k1" gives k1, while a path with three or
                        // five parts gives null and the "Invalid siteKey format" failure.
                        val parts = zzv.zza('/').zza(siteKeyPath as CharSequence)
                        val siteKey: String? = if (parts.size != 4) null else parts[3]
                        if (TextUtils.isEmpty(siteKey)) {
                            val message = A1.o_2.g("Invalid siteKey format ", siteKeyPath)
                            clientTask = Tasks.forException(Exception(message))
                        } else {
                            if (Log.isLoggable("RecaptchaHandler", Log.INFO)) {
                                Log.i("RecaptchaHandler", "Successfully obtained site key for tenant " + (first as String))
                            }
                            val cache = second as S1.H_2
                            val app = cache.d as u1.g_2
                            app.a()
                            clientTask = Recaptcha.fetchTaskClient(app.a, siteKey!!)
                            val tenant = first as String
                            // The client task is stored under the tenant in cache.b, and the
                            // config result in cache.c_2, both while holding cache.a so that
                            // concurrent callers do not interleave the two writes. Failed results
                            // are never cached.
                            synchronized(cache.a) {
                                cache.c_2 = result
                                cache.b[tenant] = clientTask
                            }
                        }
                    }
                }
                return clientTask
            }
        }
    }

    /**
     * Collects one of three flow wrappers, chosen by variant.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        when (variant) {
            16 -> {
                // Run the start action on a safe collector, then hand over to the upstream flow.
                val safeCollector = A3.m_2(collector, coroutineContext)
                try {
                    (first as suspend FlowCollector<Any?>.() -> Unit)(safeCollector)
                } finally {
                    // Runs even if the start action throws, so the safe collector is released
                    // before the exception leaves.
                    safeCollector.releaseIntercepted()
                }
                (second as Flow<Any?>).collect(collector)
            }
            17 -> {
                val ref = Ref.ObjectRef<Any?>()
                (first as ChannelHandler).collect(A3.t_2(ref, collector, second as suspend (Any?, Any?) -> Any?, 2))
            }
            else -> {
                // The wrapping collector aborts the upstream by throwing; only its own abort is swallowed.
                val upstream = first as ChannelHandler
                // O2.m_2 gets the predicate from second; the catch below recognises its abort by
                // identity.
                val whileCollector = O2.m_2(second as suspend (Any?) -> Boolean, collector)
                try {
                    upstream.collect(whileCollector)
                } catch (e: A3.a_2) {
                    // An abort from a different wrapper, such as an enclosing flow of the same
                    // kind, is rethrown so that wrapper ends its own collection.
                    if (e.a !== whileCollector) {
                        throw e
                    }
                }
            }
        }
    }

    /**
     * Answers the platform channel calls for the VPN role. When connect must wait for consent, it
     * returns without answering, and result stays inside the pending request.
     */
    override fun w(call: X1.g_2, result: B2.m_2) {
        when (call.b) {
            "releaseService" -> {
                // Answers null whether or not a service instance exists.
                EverKeyVpnService.instance?.releaseIfIdle()
                result.c(null)
            }
            "disconnect" -> {
                try {
                    // Cancel any pending connect request awaiting consent/service start
                    pendingConnect?.let { cancelConnect(it) }

                    val service = EverKeyVpnService.instance
                    if (service != null) {
                        // stopTunnel gets the reason "user_requested", and instance is read again
                        // before releaseIfIdle.
                        service.stopTunnel("user_requested")
                        EverKeyVpnService.instance?.releaseIfIdle()
                        result.c("disconnect_requested")
                        return
                    }
                    // Without a service the answer is already_disconnected, and DISCONNECTED is
                    // still announced.
                    result.c("already_disconnected")
                    // Ensure UI knows we are disconnected
                    TunnelStateNotifier.notifyStateChanged(TunnelState.DISCONNECTED)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to disconnect: ${e.javaClass.simpleName}")
                    result.a(null, "DISCONNECT_ERROR", "VPN could not disconnect")
                }
            }
            "getStatus" -> {
                // The answer is the state's wireName string.
                result.c(EverKeyVpnService.state.wireName)
            }
            "connect" -> {
                val accessKey = call.h("accessKey") as String?
                val engineType = call.h("engineType") as String? ?: "outline"
                // Interactive defaults to true; non-interactive callers get consent_needed
                // instead of the system dialog.
                val interactive = call.h("interactive") as Boolean? ?: true

                // A null, empty or whitespace-only key is refused with INVALID_KEY before the
                // pending slot is touched.
                if (accessKey == null || accessKey.isBlank()) {
                    result.a(null, "INVALID_KEY", "Access key is required")
                    return
                }

                val existing = pendingConnect
                if (existing != null) {
                    // A connect from this handler is already in flight: reject the duplicate.
                    if (existing.handler as ChannelHandler === this) {
                        // The in-flight request is left untouched and keeps its own result.
                        result.c("connect_failed")
                        return
                    }
                    // Cancel any previous pending connect before starting a new one
                    cancelConnect(existing)
                }

                // first must be a MainActivity here; a handler built for any other variant fails
                // this cast.
                val activity: Activity = first as MainActivity
                // prepare returns null when the app already holds VPN consent, or otherwise the
                // system consent Intent.
                val intent = VpnService.prepare(activity)
                // A non-interactive caller that needs consent is answered consent_needed without
                // taking an id or setting pendingConnect. An older request from another handler
                // has already been cancelled above.
                if (intent != null && !interactive) {
                    result.c("consent_needed")
                    return
                }
                // Prefix increment: with connectRequestId at 0, this request gets id 1.
                val requestId = ++connectRequestId

                // Set pendingConnect before consent so a newer connect can cancel it
                val pr = PendingRequest(requestId, this, accessKey, engineType, interactive, result)
                pendingConnect = pr

                if (intent != null) {
                    // Needs user consent; the request is resumed after the consent result
                    activity.startActivityForResult(intent, 24601)
                    // pr keeps the result unanswered until the request resumes after consent or is
                    // cancelled.
                    return
                }
                // Already Authorized
                startService(pr)
            }
            else -> result.b()
        }
    }
}
