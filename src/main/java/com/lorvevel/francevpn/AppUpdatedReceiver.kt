/*
 * When its broadcast arrives, stores 150000 under the preference "app_updated_to" and deletes a
 * libopenvpn.so from the app's files directory if one exists.
 */
package com.lorvevel.francevpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import java.io.File

class AppUpdatedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null) {
            try {
                val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                val editor = preferences.edit()

                editor.putInt("app_updated_to", 150000)
                editor.commit()
            } catch (_: Exception) {
            }
        }

        // Kept in its own try block, so a failed preference write does not stop the file removal;
        // any error is ignored.
        if (context != null) {
            try {
                val dir = context.filesDir

                val fileOld = File(dir, "libopenvpn.so")

                if (fileOld.exists()) {
                    fileOld.delete()
                }

            } catch (_: Exception) {
            }
        }
    }
}
