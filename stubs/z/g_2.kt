// Stand-in for a font request's result: a the typeface, b the status code (0 is success).
package z

class g_2(@JvmField val a: Any?, @JvmField val b: Int)
