// Stand-in for the Flutter engine's reply to one method call (MethodChannel.Result): it hands the
// answer to the Dart side's callback, an error as a PlatformError, "not implemented" as MissingPlugin.
package B2

class m_2(private val onReply: (Any?) -> Unit) {
    fun c(value: Any?) = onReply(value)

    fun a(details: Any?, code: String, message: String?) = onReply(PlatformError(code, message, details))

    fun b() = onReply(MissingPlugin)
}

data class PlatformError(val code: String, val message: String?, val details: Any?)

object MissingPlugin
