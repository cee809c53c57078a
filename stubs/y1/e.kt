// Stand-in for the base of the sign-in app reference: c is the app name.
package y1

open class e(@JvmField val c: String)
