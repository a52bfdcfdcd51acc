// Stands in for the host's VPN pieces of VpnService.Builder under Robolectric: establish() (which
// returns null there) gives the descriptor of a new temporary file in the tunnel device's place,
// and the apps for split tunnelling are looked up in the application's package manager, as the
// host's package service is missing.
package com.lorvevel.francevpn.stub

import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @Implementation
    fun establish(): ParcelFileDescriptor {
        val device = File.createTempFile("tun", null)
        device.deleteOnExit()
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    @Implementation
    @Throws(PackageManager.NameNotFoundException::class)
    fun verifyApp(packageName: String) {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }
}
