// Stand-in for the sign-in link's result: a is its code.
package x1

class p_2(@JvmField val a: String?)
