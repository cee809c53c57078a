// Stand-in for ContextCompat's activity start.
package t

import android.content.Context
import android.content.Intent
import android.os.Bundle

object a_2 {
    @JvmStatic
    fun startActivity(context: Context, intent: Intent, options: Bundle?) = context.startActivity(intent, options)
}
