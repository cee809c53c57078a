/*
 * Uses Kotlin's synchronized lazy, so concurrent first gets share one value, and a factory that
 * throws runs again on the next get.
 */
package lazyvalue

// Makes its value on the first get().
class LazyValue(factory: () -> Any?) {
    private val value by lazy(factory)

    fun get(): Any? = value
}
