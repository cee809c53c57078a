// Stand-in for the telemetry transport's config: a backend, b encoding, c_2 runtime.
package r2

class v_2 {
    @JvmField
    var a: w0.i_2? = null

    @JvmField
    var b: t0.b_2? = null

    @JvmField
    var c_2: w0.n? = null
}
