// Stand-in for two outside roles R8 merged into one class: kind 1 is the billing log's transport
// (b: failed, c_2: its config, f: sends an event through the config's runtime); otherwise the
// embedding's key-event callback, which keeps the Dart side's answer.
package T

class b_2(private val kind: Int) {
    @JvmField
    var b: Boolean = false

    @JvmField
    var c_2: r2.v_2? = null

    @JvmField
    var handled: Boolean? = null

    fun f(event: Any?) {
        val config = c_2
        if (b || config == null) return
        config.c_2!!.send(config.b!!, event)
    }

    fun a(handled: Boolean) {
        this.handled = handled
    }
}
