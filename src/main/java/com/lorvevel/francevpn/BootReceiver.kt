/*
 * When its broadcast arrives, starts the VPN service only if start_on_boot and api_registered are
 * both true, VPN permission is already granted and no active connection exists. The service is
 * asked to connect to the location last stored by LocationStore.
 */
package com.lorvevel.francevpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import com.lorvevel.francevpn.openvpn.AndroidOpenvpnService

class BootReceiver : BroadcastReceiver() {
    private val tag = BootReceiver::class.java.name

    override fun onReceive(context: Context?, intent: Intent?) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)

        val startOnBoot = preferences.getBoolean("start_on_boot", false)
        val apiRegistered = preferences.getBoolean("api_registered", false)

        if (startOnBoot && apiRegistered && context != null) {
            // prepare returns null only when VPN permission is already granted; otherwise nothing
            // is started.
            if (VpnService.prepare(context) != null) {
                return // No VPN Permission
            }

            val service = AndroidOpenvpnService.instance

            // Skip when a service instance exists in any state other than Disconnected, so a
            // running or connecting tunnel is not restarted.
            if (service != null && service.getState() != AndroidOpenvpnService.ConnectionState.Disconnected) return

            val vpnCountry = LocationStore.getLastLocation(context)

            val i = Intent(context, AndroidOpenvpnService::class.java)

            i.putExtra("country", vpnCountry)


            i.action = "CONNECT_VPN_ACTION"

            // From Android O, services must be started with startForegroundService; the
            // force_show_notification_oreo extra is set only on this path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                i.putExtra("force_show_notification_oreo", true)
                context.startForegroundService(i)
            } else {
                context.startService(i)
            }
        } else {
            Log.e(tag, "Won't start VPN at Boot, either not registered with API or no VPN Permission given yet.")
        }
    }
}
