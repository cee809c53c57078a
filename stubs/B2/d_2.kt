// Stand-in for the Flutter engine's binary reply of the key-event channel: it carries the Dart
// side's answer on to the key-event response.
package B2

class d_2(private val reply: S1.k_2, private val kind: Int) {
    fun a(answer: Any?) = reply.a(answer)
}
