/*
 * Callers suspend in join until complete hands over the service; only the first complete counts
 * and returns true, and later ones return false.
 */
package pending

import kotlinx.coroutines.CompletableDeferred

// Completed with the service once it has entered the foreground.
class PendingStart {
    private val started = CompletableDeferred<Any>()

    val isCompleted: Boolean
        get() = started.isCompleted

    fun complete(service: Any) = started.complete(service)

    suspend fun join() = started.join()
}
