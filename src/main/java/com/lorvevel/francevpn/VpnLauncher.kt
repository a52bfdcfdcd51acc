/*
 * Starts the OpenVPN service with a connect action and the last saved location, unless an existing
 * service instance is in any state other than Disconnected.
 */
package com.lorvevel.francevpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent

import com.lorvevel.francevpn.openvpn.AndroidOpenvpnService

object VpnLauncher {
    fun connect(context: Context): ComponentName? {
        val current = AndroidOpenvpnService.instance
        if (current != null && current.getState() != AndroidOpenvpnService.ConnectionState.Disconnected) {
            // A null return means no start was attempted.
            return null
        }
        val it = Intent(context, AndroidOpenvpnService::class.java)
        it.putExtra("country", LocationStore.getLastLocation(context))
        it.action = "CONNECT_VPN_ACTION"
        return context.startService(it)
    }
}
