// Stand-in for the telemetry runtime's encoding, equal by name.
package t0

data class b_2(val name: String) {
    override fun toString() = name
}
