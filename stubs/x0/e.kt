// Stand-in for the telemetry runtime's creation context: the application context and its clock.
package x0

import android.content.Context

class e(@JvmField val context: Context, @JvmField val clock: d_2)
