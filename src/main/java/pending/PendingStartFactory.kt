/*
 * Each create gives a fresh, uncompleted PendingStart, as DartSide.reset needs between tests.
 */
package pending

object PendingStartFactory {
    @JvmStatic
    fun create() = PendingStart()
}
