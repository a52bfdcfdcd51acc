/*
 * Shows one of three kill-switch panels: an unavailable panel below Android O, a connect-first
 * notice when there is no connected VPN service, or the available panel when connected. The choice
 * is made once in onCreate. goToSettings opens the system VPN settings with a lockdown extra set
 * to true, only on O and later.
 */
package com.lorvevel.francevpn

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.lorvevel.francevpn.openvpn.AndroidOpenvpnService

class KillSwitchActivity : AppCompatActivity() {
    /**
     * Does nothing below O, where the unavailable panel is shown instead.
     */
    fun goToSettings(view: View?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val settingsIntent = Intent(Settings.ACTION_VPN_SETTINGS)
            settingsIntent.putExtra("android.net.vpn.PICK_LOCKDOWN", true)
            startActivity(settingsIntent)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_killswitch)
        val toolbar = this.findViewById<Toolbar>(R.id.toolbar)
        this.setSupportActionBar(toolbar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A null service instance compares unequal to Connected, so it leads to the
            // not-connected panel.
            if (AndroidOpenvpnService.instance?.getState() == AndroidOpenvpnService.ConnectionState.Connected) {
                this.findViewById<ScrollView>(R.id.kill_switch_available).visibility = View.VISIBLE
            } else {
                this.findViewById<ScrollView>(R.id.kill_switch_not_connected).visibility = View.VISIBLE
            }
        } else {
            this.findViewById<ScrollView>(R.id.kill_switch_unavailable).visibility = View.VISIBLE
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }
}
