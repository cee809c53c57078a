// Stand-in for the sign-in continuation's app reference: c is the app name.
package x1

class o_2(@JvmField val c: String)
