// Stand-in for the font callback's failure task: hands the code to the callback's failure member.
package z

class a_2(private val callback: r2.k_2, private val code: Int) : Runnable {
    override fun run() = callback.b(code)
}
