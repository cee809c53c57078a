// Stand-in for Kotlin's object ref: a holds the value once b is set.
package kotlin.jvm.internal

class n {
    @JvmField
    var a: Any? = null

    @JvmField
    var b: Boolean = false
}
