// Stand-in for the dependency provider interface.
package y0

interface b_2 {
    fun get(): Any
}
