// Stand-in for kotlinx.coroutines' takeWhile collector: emits while the predicate holds, then aborts.
package O2

import kotlinx.coroutines.flow.FlowCollector

class m_2(private val predicate: suspend (Any?) -> Boolean, private val collector: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (!predicate(value)) throw A3.a_2(this)
        collector.emit(value)
    }
}
