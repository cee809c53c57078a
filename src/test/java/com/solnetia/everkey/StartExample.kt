// The start (README): Robolectric launches MainActivity; this plays the Dart side's part and
// Android's, and prints each reply and each state event.
package com.solnetia.everkey

import messaging.ChannelMessenger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService

/**
 * Prints instead of asserting, so it shows the order of replies and events without checking them.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        DartSide.launch()
        // Prints each raw event map, with its reason.
        ChannelMessenger.shared().listen(MainActivity.STATE_CHANNEL) { println("event: $it") }
        fun call(method: String, args: Map<String, Any?>? = null) =
            ChannelMessenger.shared().invokeMethod(MainActivity.VPN_CHANNEL, method, args) { println("$method -> $it") }

        call("getStatus")
        ShadowVpnService.setPrepareResult(null) // the user has given consent
        // Nothing prints for connect yet, because its answer waits for the service start below.
        call("connect", mapOf("accessKey" to "ss://Y2hhY2hhMjAtaWV0Zjpw@vpn.example.org:8388"))
        // Only now does connect answer, together with the state events of the start.
        DartSide.startRequestedService()
        call("getStatus")
        call("disconnect")
        // Idles so that the disconnect's posted events print before the test ends.
        DartSide.idle()
    }
}
