// Stand-in for Flutter's StandardMethodCodec: the channels stay in this process, so values pass as they are.
package codec

object ChannelConstants {
    @JvmField
    val codec: (Any?) -> Any? = { it }
}
