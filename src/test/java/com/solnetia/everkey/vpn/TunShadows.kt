// The TUN device's stand-in (the host's part, registered for every Robolectric run in
// robolectric.properties): the builder records its calls and establishes a temp file as the
// device, whose fd detachFd hands over.
package com.solnetia.everkey.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int) = record("address $address/$prefixLength")

    @Implementation
    fun addRoute(address: String, prefixLength: Int) = record("route $address/$prefixLength")

    @Implementation
    fun addDnsServer(address: String) = record("dns $address")

    @Implementation
    fun addDisallowedApplication(packageName: String) = record("disallowed $packageName")

    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)

    private fun record(call: String): VpnService.Builder {
        calls.add(call)
        return builder
    }

    companion object {
        @JvmField
        val calls = ArrayList<String>()
    }
}

@Implements(ParcelFileDescriptor::class)
class ShadowTunDescriptor : ShadowParcelFileDescriptor() {
    @Implementation
    fun detachFd(): Int = fd
}
