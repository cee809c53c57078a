// Stand-in for the telemetry runtime's backend of one destination.
package w0

import com.google.android.datatransport.runtime.Destination

class i_2(@JvmField val destination: Destination)
