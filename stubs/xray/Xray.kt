// Stand-in for the Xray engine (a native library): it parses the JSON config, needs an outbound,
// and keeps the engine's running state; it moves no traffic.
package xray

import org.json.JSONObject

object Xray {
    @Volatile
    private var running = false

    /** "" on success, else the error text. */
    @JvmStatic
    fun startXray(fd: Long, config: String): String {
        val outbounds = try { JSONObject(config).optJSONArray("outbounds") } catch (e: Exception) { return "config is not JSON" }
        if (outbounds == null || outbounds.length() == 0) return "config has no outbound"
        running = true
        return ""
    }

    @JvmStatic
    fun isXrayRunning(): Boolean = running

    /** A diagnostic, "" when clean. */
    @JvmStatic
    fun stopXray(): String {
        val diagnostic = if (running) "" else "Xray was not running"
        running = false
        return diagnostic
    }
}
