/*
 * A one-method interface; clear takes no arguments and returns nothing.
 */
package listeners

interface Listener {
    fun clear()
}
