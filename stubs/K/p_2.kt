// Stand-ins for the flow operators' lambdas: p_2 a predicate, q_2 a reduce operation.
package K

typealias p_2 = suspend (Any?) -> Boolean

typealias q_2 = suspend (Any?, Any?) -> Any?
