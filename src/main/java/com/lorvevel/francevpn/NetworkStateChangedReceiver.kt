/*
 * Connects the VPN when the device joins an open Wi-Fi network and the "startOnUnprotectedWifi"
 * preference is on. It matches the current SSID against saved Wi-Fi configurations and treats one
 * with no pre-shared key and no first WEP key as unprotected.
 */
package com.lorvevel.francevpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.preference.PreferenceManager
import android.text.TextUtils

class NetworkStateChangedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) {
            return
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Defaults to false, so nothing happens until the user turns the option on.
        val startOnUntrustedWifi = prefs.getBoolean("startOnUnprotectedWifi", false)
        if (!startOnUntrustedWifi) {
            return
        }
        val conManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = conManager.activeNetworkInfo
        if (info != null && info.type == ConnectivityManager.TYPE_WIFI) {
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val connection = wifiManager.connectionInfo
            val configs = wifiManager.configuredNetworks
            // Every saved configuration with the current SSID is checked, so duplicate entries can
            // each call connect.
            for (config in configs) {
                if (config.SSID == connection.ssid && TextUtils.isEmpty(config.preSharedKey)) {
                    val wepKeys = config.wepKeys
                    // Counts as protected only if there is a first WEP key and it is non-empty; an
                    // empty key array counts as open.
                    val protected = wepKeys.size != 0 && !TextUtils.isEmpty(wepKeys[0])

                    if (!protected) {
                        VpnLauncher.connect(context)
                    }
                }
            }
        }
    }
}
