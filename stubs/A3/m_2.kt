// Stand-in for kotlinx.coroutines' SafeCollector: passes values on to the collector, and fails an
// emit from another coroutine than the collecting one, or after releaseIntercepted().
package A3

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector

class m_2(private val collector: FlowCollector<Any?>, private val collectContext: CoroutineContext) : FlowCollector<Any?> {
    private var released = false

    override suspend fun emit(value: Any?) {
        check(!released) { "Flow collector was released" }
        check(currentCoroutineContext()[Job] === collectContext[Job]) {
            "Flow invariant is violated: emission from another coroutine"
        }
        collector.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}
