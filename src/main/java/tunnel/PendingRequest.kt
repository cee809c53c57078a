package tunnel

// A connect call waiting for consent or for the service; result answers the Dart side.
class PendingRequest(
    val id: Long,
    val handler: Any?,
    val accessKey: Any?,
    val engineType: Any?,
    val interactive: Boolean,
    val result: Any?,
)
