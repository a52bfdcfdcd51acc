/*
 * Checks the debug screen in two ways. A log line written before launch must appear in its log
 * view, and the copy button must put exactly that text on the clipboard. Separately, IpPinger's
 * formatted route to localhost must end at the target.
 */
package com.lorvevel.francevpn

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.IpPinger

@RunWith(RobolectricTestRunner::class)
class DebugActivityTest {
    @Test
    fun showsStatusAndLogAndCopiesLog() {
        // The nanoTime suffix makes the marker unique, so a match in the log view can only come
        // from this line.
        val marker = "debug screen marker " + System.nanoTime()
        Log.i("DebugActivityTest", marker)
        shadowOf(Looper.getMainLooper()).idle()
        val activity = Robolectric.buildActivity(DebugActivity::class.java).setup().get()
        assertEquals("Status: Not connected", activity.findViewById<TextView>(R.id.textView_currentLocation).text.toString())
        val log = activity.findViewById<TextView>(R.id.text_log).text.toString()
        assertTrue(log, log.contains(marker))
        activity.findViewById<View>(R.id.button_copyLog).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(log, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun traceRouteEndsAtTarget() {
        val route = IpPinger.formatResults(IpPinger.pingAll("127.0.0.1", 1), "127.0.0.1")
        assertTrue(route, Regex("\\d+: 127\\.0\\.0\\.1 \\.\\.\\. [0-9.]+ms").matches(route.trim().lines().last()))
    }
}
