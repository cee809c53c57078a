// Stand-in for the telemetry runtime's clock.
package x0

fun interface d_2 {
    fun getTime(): Long
}
