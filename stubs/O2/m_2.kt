// Stand-in for kotlinx.coroutines' takeWhile collector: emits while the predicate holds, then aborts.
package O2

class m_2(private val predicate: K.p_2, private val collector: z3.e) : z3.e {
    override suspend fun emit(value: Any?) {
        if (!predicate(value)) throw A3.a_2(this)
        collector.emit(value)
    }
}
