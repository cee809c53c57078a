// Stand-in for the telemetry transport runtime (it would send to a server): it keeps the events it
// is sent, in order, in received.
package w0

import android.content.Context
import com.google.android.datatransport.Encoding
import com.google.android.datatransport.runtime.Destination

class n private constructor(@JvmField val context: Context) {
    /** The encodings this runtime's destinations accept. */
    @JvmField
    val encodings: MutableSet<Encoding> = mutableSetOf(Encoding.of("proto"))

    @JvmField
    val received = ArrayList<Any?>()

    fun c(destination: Destination) = Factory(encodings.toSet(), i_2(destination), this)

    fun send(encoding: Encoding, event: Any?) {
        require(encoding in encodings) { "$encoding is not supported" }
        received.add(event)
    }

    class Factory(@JvmField val a: Set<Encoding>, @JvmField val b: i_2, @JvmField val c_2: n)

    companion object {
        private var instance: n? = null

        @JvmStatic
        fun b(context: Context) {
            if (instance == null) instance = n(context.applicationContext)
        }

        @JvmStatic
        fun a(): n = instance ?: throw IllegalStateException("The transport runtime is not initialized")
    }
}
