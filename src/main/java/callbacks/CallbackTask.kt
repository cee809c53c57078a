/*
 * Owner, kind and the incoming call are all unused; AppHelpersTest expects the reply to be
 * MissingPlugin.
 */
package callbacks

import app.dispatch.F_2

// The method-call handler of the "flutter/deferredcomponent" channel: the app ships no deferred
// components, so every call is answered as not implemented.
class CallbackTask(private val owner: Any?, private val kind: Int) : F_2 {
    override fun w(call: X1.g_2, result: B2.m_2) = result.b()
}
