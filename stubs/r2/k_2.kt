// Stand-in for the font request callback: a with the typeface, b with a failure code.
package r2

interface k_2 {
    fun a(value: Any?)

    fun b(code: Int)
}
