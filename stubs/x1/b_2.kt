// Stand-in for the sign-in link's settings: o is the language code.
package x1

class b_2 {
    @JvmField
    var o: String? = null
}
