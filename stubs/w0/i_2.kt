// Stand-in for the telemetry runtime's backend of one destination.
package w0

class i_2(@JvmField val destination: u0.a_2)
