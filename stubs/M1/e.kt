// Stand-in for the custom tabs intent builder: e() builds the intent (b) and its start options (c_2).
package M1

import android.content.Intent
import android.os.Bundle

class e {
    fun e() = Tabs(Intent(Intent.ACTION_VIEW).putExtra("android.support.customtabs.extra.SESSION", null as Bundle?), null)

    class Tabs(@JvmField val b: Intent, @JvmField val c_2: Bundle?)
}
