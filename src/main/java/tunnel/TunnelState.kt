/*
 * Each state reaches the Dart side by its lowercase name, for example CONNECTED as connected.
 */
package tunnel

enum class TunnelState {
    DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING, ERROR;

    // The name getStatus and the state events give the Dart side.
    val wireName: String = name.lowercase()
}
