// Stand-in for the telemetry transport's config: a backend, b encoding, c_2 runtime.
package r2

import com.google.android.datatransport.Encoding

class v_2 {
    @JvmField
    var a: w0.i_2? = null

    @JvmField
    var b: Encoding? = null

    @JvmField
    var c_2: w0.n? = null
}
