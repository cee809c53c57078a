// Stand-in for Flutter's MethodCall: the method name and its arguments.
package X1

class g_2(@JvmField val b: String?, private val arguments: Map<String, Any?>?) {
    fun h(key: String): Any? = arguments?.get(key)
}
