// Stand-in for the Outline tunnel engine (a native library): it checks the access key and keeps
// the engine's running state; it moves no traffic.
package outline

import java.net.URI

object Outline {
    fun interface Protector {
        fun protect(fd: Int): Boolean
    }

    @Volatile
    private var running = false
    private var protector: Protector? = null

    @JvmStatic
    fun registerProtector(p: Protector) {
        protector = p
    }

    /** "" on success, else the error text. */
    @JvmStatic
    fun startTunnel(fd: Long, accessKey: String): String {
        val uri = try { URI(accessKey) } catch (e: Exception) { return "access key is not a URI" }
        if (uri.scheme != "ss" || uri.host == null || uri.port == -1) return "not an ss:// access key with host and port"
        running = true
        return ""
    }

    @JvmStatic
    fun isRunning(): Boolean = running

    @JvmStatic
    fun stopTunnel() {
        running = false
    }
}
