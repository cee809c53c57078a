/*
 * Each pass holds the lock only while waiting, and timedOut runs after the lock is released, so a
 * slow hook does not block scheduling; when the thread ends, it leaves head null.
 */
package timeout

import app.support.AppHelpers
import kotlin.concurrent.withLock

// Calls each node's hook when it falls due; ends once the queue has idled (awaitTimeout gives the head).
class WatchdogThread(name: String) : Thread(name) {
    override fun run() {
        while (true) {
            val node = TimeoutNode.lock.withLock {
                val due = AppHelpers.awaitTimeout()
                if (due === TimeoutNode.head) {
                    TimeoutNode.head = null
                    return
                }
                due
            }
            // A null node means the wait ended with nothing due, so the loop simply waits again.
            node?.timedOut()
        }
    }
}
