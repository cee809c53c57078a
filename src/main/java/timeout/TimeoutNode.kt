/*
 * Nodes form a singly linked queue through next, behind a sentinel head.
 * AppHelpers.scheduleTimeout inserts a node by its time left, and awaitTimeout takes off the node
 * that is due; both run under lock, and WatchdogThread loops on awaitTimeout.
 */
package timeout

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

// A node of the watchdog's queue; timedOut is its hook, called by the watchdog when it falls due.
open class TimeoutNode {
    @JvmField
    var next: TimeoutNode? = null

    @JvmField
    var timeoutAt: Long = 0L

    /**
     * AppHelpersTest expects this to be 2 once awaitTimeout has taken the node off as due.
     */
    @JvmField
    var state: Int = 0

    @JvmField
    var deadlineAt: Long = 0L

    fun deadlineNanoTime(): Long = deadlineAt

    open fun timedOut() {}

    companion object {
        @JvmField
        var head: TimeoutNode? = null

        // Held around AppHelpers.scheduleTimeout and awaitTimeout.
        @JvmField
        val lock = ReentrantLock()

        @JvmField
        val condition: Condition = lock.newCondition()

        /**
         * idleTimeoutNanos is computed from this only once, so changing one means setting the
         * other as well: AppHelpersTest sets 100 ms together with 100_000_000 ns.
         */
        @JvmField
        var idleTimeoutMillis: Long = 60_000L

        @JvmField
        var idleTimeoutNanos: Long = TimeUnit.MILLISECONDS.toNanos(idleTimeoutMillis)
    }
}
