/*
 * Services may call notifyStateChanged from any thread. The event map is built at once, but
 * listener is read only when the posted runnable runs on the main thread, so an event posted while
 * nobody listens is dropped.
 */
package tunnel

import android.os.Handler
import android.os.Looper
import messaging.EventSink
import messaging.StreamHandler

// The tunnel-state event channel's handler: listener is the Dart side's sink while it listens.
object TunnelStateNotifier : StreamHandler {
    @Volatile
    @JvmField
    var listener: EventSink? = null

    /**
     * Example: ERROR with reason error gives {state=error, reason=error}, which DartSide records
     * as error:error; reason defaults to null.
     */
    fun notifyStateChanged(state: TunnelState, reason: String? = null) {
        val event = mapOf("state" to state.wireName, "reason" to reason)
        // Events reach the Dart side on the main thread, whichever thread the state changed on.
        Handler(Looper.getMainLooper()).post { listener?.success(event) }
    }

    override fun onListen(sink: EventSink) {
        listener = sink
    }

    override fun onCancel() {
        listener = null
    }
}
