// Stand-in for kotlinx.coroutines' runningReduce collector: emits the accumulator that ref holds.
package A3

import kotlin.jvm.internal.n

class t_2(private val ref: n, private val collector: z3.e, private val operation: K.q_2, private val kind: Int) : z3.e {
    override suspend fun emit(value: Any?) {
        ref.a = if (ref.b) operation(ref.a, value) else value
        ref.b = true
        collector.emit(ref.a)
    }
}
