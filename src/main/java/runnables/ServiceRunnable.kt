/*
 * Runs one action on the service, chosen by kind; every kind except 18 does nothing.
 */
package runnables

import com.solnetia.everkey.vpn.EverKeyVpnService

class ServiceRunnable(private val service: EverKeyVpnService, private val kind: Int) : Runnable {
    override fun run() {
        // Kind 18: the VPN permission was revoked.
        if (kind == 18) service.stopTunnel("revoked")
    }
}
