// Stand-in for kotlinx.coroutines' runningReduce collector: emits the accumulator that ref holds.
package A3

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class t_2(private val ref: Ref.ObjectRef<Any?>, private val collector: FlowCollector<Any?>, private val operation: suspend (Any?, Any?) -> Any?, private val kind: Int) : FlowCollector<Any?> {
    private var started = false

    override suspend fun emit(value: Any?) {
        ref.element = if (started) operation(ref.element, value) else value
        started = true
        collector.emit(ref.element)
    }
}
