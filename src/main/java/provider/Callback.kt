/*
 * A one-method interface whose get returns a non-null value.
 */
package provider

interface Callback {
    fun get(): Any
}
