/*
 * Each invoke returns a new Handler and never a cached one; kind is unused.
 */
package factories

import android.os.Handler
import android.os.Looper

// Makes a main-looper Handler.
class HandlerFactory(private val kind: Int) : () -> Any {
    override fun invoke(): Any = Handler(Looper.getMainLooper())
}
