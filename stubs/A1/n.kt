// Stand-in for the font callback's success task: hands the value to the callback's value member.
package A1

class n(private val callback: r2.k_2, private val value: Any?, private val kind: Int, private val flag: Boolean) : Runnable {
    override fun run() = callback.a(value)
}
