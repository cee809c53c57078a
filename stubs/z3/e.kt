// Stand-ins for kotlinx.coroutines' flow types under their short names: e is the served
// FlowCollector, d_2 (and q_2) a flow collected with v.
package z3

import kotlinx.coroutines.flow.FlowCollector

typealias e = FlowCollector<Any?>

interface d_2 {
    suspend fun v(collector: e)
}

typealias q_2 = d_2
