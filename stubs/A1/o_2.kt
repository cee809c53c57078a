// Stand-in for an outlined string concatenation.
package A1

object o_2 {
    @JvmStatic
    fun g(a: String?, b: String?): String = "$a$b"
}
