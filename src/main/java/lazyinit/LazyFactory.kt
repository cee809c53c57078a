/*
 * Returns a new LazyValue on each call; the factory runs only on that value's first get.
 */
package lazyinit

import lazyvalue.LazyValue

object LazyFactory {
    @JvmStatic
    fun create(factory: () -> Any?) = LazyValue(factory)
}
