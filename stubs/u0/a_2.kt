// Stand-in for the telemetry runtime's destinations; e is the billing log's.
package u0

class a_2(@JvmField val name: String) {
    companion object {
        @JvmField
        val e = a_2("cct")
    }
}
