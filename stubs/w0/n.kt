// Stand-in for the telemetry transport runtime (it would send to a server): it keeps the events it
// is sent, in order, in received.
package w0

import android.content.Context

class n private constructor(@JvmField val context: Context) {
    /** The encodings this runtime's destinations accept. */
    @JvmField
    val encodings: MutableSet<t0.b_2> = mutableSetOf(t0.b_2("proto"))

    @JvmField
    val received = ArrayList<Any?>()

    fun c(destination: u0.a_2) = Factory(encodings.toSet(), i_2(destination), this)

    fun send(encoding: t0.b_2, event: Any?) {
        require(encoding in encodings) { "$encoding is not supported" }
        received.add(event)
    }

    class Factory(@JvmField val a: Set<t0.b_2>, @JvmField val b: i_2, @JvmField val c_2: n)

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
