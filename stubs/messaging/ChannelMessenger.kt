// Stand-in for the Flutter engine's channels (MethodChannel, EventChannel and the binary messenger):
// handlers are kept by channel name in the engine's one registry, through which the Dart side's part
// calls a method channel or listens on an event channel.
package messaging

import app.dispatch.F_2

class ChannelMessenger(messenger: Any?, private val name: String, codec: Any?, kind: Int) {
    fun setHandler(handler: Any?) {
        shared().handlers[name] = handler
    }

    class Registry {
        val handlers = HashMap<String, Any?>()

        /** The Dart side's method call: the answer reaches onReply. */
        fun invokeMethod(channel: String, method: String, arguments: Map<String, Any?>?, onReply: (Any?) -> Unit) {
            val handler = handlers[channel] as F_2? ?: return onReply(B2.MissingPlugin)
            handler.w(X1.g_2(method, arguments), B2.m_2(onReply))
        }

        /** The Dart side starts (a sink) or stops (null) listening on an event channel. */
        fun listen(channel: String, sink: EventSink?) {
            val handler = handlers[channel] as StreamHandler
            if (sink != null) handler.onListen(sink) else handler.onCancel()
        }
    }

    companion object {
        private val registry = Registry()

        @JvmStatic
        fun shared(): Registry = registry
    }
}

fun interface EventSink {
    fun success(event: Any?)
}

interface StreamHandler {
    fun onListen(sink: EventSink)

    fun onCancel()
}
