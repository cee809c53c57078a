// Stand-in for Flutter's BasicMessageChannel: a message goes to the Dart side's handler, whose
// answer comes back through the reply.
package B1

class l_2(private val dartHandler: (Any?) -> Any?) {
    fun C(message: Any?, reply: B2.d_2?) {
        val answer = dartHandler(message)
        reply?.a(answer)
    }
}
