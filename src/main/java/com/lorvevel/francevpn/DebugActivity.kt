/*
 * Shows a debug screen with a live connection status line and a captured log dump, and lets the
 * user copy that log to the clipboard. onCreate sets up the toolbar and analytics, starts the
 * status refresh, fills the log view once and then scrolls it to the bottom. updateStatus reads
 * the state of the shared VPN service instance, formats the connected time through formatDuration
 * and reposts itself every second. copyLogcat copies whatever text the log view holds at that
 * moment.
 */
package com.lorvevel.francevpn

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.lorvevel.francevpn.openvpn.AndroidOpenvpnService

class DebugActivity : AppCompatActivity() {
    /**
     * Null until onCreate runs, so an event logged before then is skipped by the safe call.
     */
    private var analytics: FirebaseAnalytics? = null

    /**
     * Copies the log view's current text as plain text under the label "label"; the View parameter
     * is not read.
     */
    fun copyLogcat(view: View?) {
        analytics?.logEvent("debug_log_copied", Bundle())
        val clipboard = this.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("label", findViewById<TextView>(R.id.text_log).text)
        clipboard.setPrimaryClip(clip)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug)
        val toolbar = this.findViewById<Toolbar>(R.id.toolbar)
        this.setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        analytics = FirebaseAnalytics.getInstance(this)
        updateStatus(true)
        val log = NetworkInfoCollector.readLogcat()
        findViewById<TextView>(R.id.text_log).text = log
        // Scrolling is posted so it runs after the new log text has been laid out; an immediate
        // fullScroll would measure the old, shorter content.
        findViewById<ScrollView>(R.id.scrollview_log).post(object : Runnable {
            override fun run() {
                val scrollView = findViewById<ScrollView>(R.id.scrollview_log)
                scrollView.fullScroll(View.FOCUS_DOWN)
            }
        })
    }

    /**
     * Builds "Status: <state>" and adds a duration only for Connected; with no service instance
     * the text stays "Not connected". With updateLoop true it reposts itself on the status view
     * every 1000 ms, and an exception in a later run is swallowed, which ends that loop.
     */
    private fun updateStatus(updateLoop: Boolean) {
        var currentStatus = "Not connected"
        var duration = ""
        val service = AndroidOpenvpnService.instance
        if (service != null) {
            when (service.getState()) {
                AndroidOpenvpnService.ConnectionState.Connected -> {
                    currentStatus = "Connected"
                    // Elapsed milliseconds since getConnectedAt(). For example, 3725000 ms is
                    // shown as 01:02:05.
                    val time = System.currentTimeMillis() - service.getConnectedAt()
                    duration += ", connected since: " + formatDuration(time)
                }
                AndroidOpenvpnService.ConnectionState.Disconnecting -> currentStatus = "Disconnecting"
                else -> currentStatus = "Not connected"
            }
        }
        findViewById<TextView>(R.id.textView_currentLocation).text = "Status: " + currentStatus + duration
        if (updateLoop) {
            findViewById<TextView>(R.id.textView_currentLocation).postDelayed(object : Runnable {
                override fun run() {
                    try {
                        updateStatus(true)
                    } catch (ex: Exception) {
                    }

                }
            }, 1000)
        }
    }

    /**
     * Splits the time into whole days and an HH:MM:SS remainder, cutting off sub-second parts. For
     * 90061000 ms: 90061 s gives "1 day ", then 90061 % 86400 = 3661 s gives "01:01:01". Two or
     * more days print the count followed by "days ".
     */
    private fun formatDuration(millis: Long): String {
        var seconds = millis / 1000
        var text = ""
        if (seconds >= 86400 && seconds < 86400 * 2)  {
            text += "1 day "
        } else if (seconds >= 86400 * 2) {
            text += (seconds / 86400).toString() + " days "
        }
        seconds %= 86400
        return text + String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60)

    }
}
