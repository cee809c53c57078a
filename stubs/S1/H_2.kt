// Stand-in for the reCAPTCHA handler's cache: a the lock, b the clients by tenant, c_2 the last
// config, d the app.
package S1

class H_2(@JvmField val d: Any?) {
    @JvmField
    val a = Any()

    @JvmField
    val b = HashMap<Any?, Any?>()

    @JvmField
    var c_2: Any? = null
}
