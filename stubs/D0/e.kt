// Stand-in for the clock provider: the uptime clock.
package D0

import android.os.SystemClock

class e {
    fun get(): x0.d_2 = x0.d_2 { SystemClock.elapsedRealtime() }
}
