/*
 * Asks for VPN consent and passes the outcome to the caller through setResult before finishing.
 */
package com.lorvevel.francevpn.openvpn

import android.app.Activity
import android.content.Intent
import android.net.VpnService

/**
 * Requests the VPN permission if needed and returns the result to the caller.
 */

class GrantPermissionActivity : Activity() {

    override fun onStart() {
        super.onStart()
        val intent = VpnService.prepare(this)

        if (intent != null) {
            startActivityForResult(intent, 0)
        } else {
            // A null intent from prepare means consent already exists, so the result path runs
            // directly with RESULT_OK.
            onActivityResult(0, Activity.RESULT_OK, null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        setResult(resultCode)
        finish()
    }
}
