// Stand-in for Flutter's key-event response: reads {"handled": Boolean} from the Dart side's
// answer and hands it to the embedding's callback.
package S1

class k_2(private val callback: T.b_2, private val kind: Int) {
    fun a(answer: Any?) = callback.a((answer as Map<*, *>?)?.get("handled") == true)
}
