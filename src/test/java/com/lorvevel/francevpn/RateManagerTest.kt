/*
 * Tests when RateManager.maybeShowRateDialog shows its dialog, with a LicenseActivity as the host.
 * dialogFor() writes connected_time, rate_state and date_firstlaunch, then calls shown(). shown()
 * clears the recorded dialog before asking, so null means no dialog was shown by that call.
 */
package com.lorvevel.francevpn

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class RateManagerTest {
    private val activity: Activity = Robolectric.buildActivity(LicenseActivity::class.java).setup().get()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val day = 24L * 60 * 60 * 1000

    // Idles first, so a click on the last dialog has taken effect.
    private fun shown(): AlertDialog? {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowAlertDialog.reset()
        RateManager.maybeShowRateDialog(activity, null)
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun dialogFor(connectedMinutes: Long, sinceFirstLaunch: Long, rateState: Int = 0): AlertDialog? {
        // Minutes are stored as milliseconds, so 20 minutes is written as 1,200,000.
        val edit = prefs.edit().putLong("connected_time", connectedMinutes * 60 * 1000).putInt("rate_state", rateState)
        // A negative value removes the key, so the case with no first-launch date is tested.
        if (sinceFirstLaunch >= 0) edit.putLong("date_firstlaunch", System.currentTimeMillis() - sinceFirstLaunch)
        else edit.remove("date_firstlaunch")
        edit.commit()
        return shown()
    }

    @Test
    fun dialogOnlyWhenDue() {
        // Only the first case shows the dialog: 20 minutes and a full day. Each of the other cases
        // changes one input and gets no dialog: 19 minutes, a day minus one hour, no first-launch
        // date, RATED_ALREADY, or RATE_NEVER.
        assertNotNull(dialogFor(20, day))
        assertNull(dialogFor(19, day))
        assertNull(dialogFor(20, day - 60 * 60 * 1000))
        assertNull(dialogFor(20, -1))
        assertNull(dialogFor(20, day, RateManager.RateState.RATED_ALREADY.value))
        assertNull(dialogFor(20, day, RateManager.RateState.RATE_NEVER.value))
    }

    @Test
    fun laterAsksAgainNoThanksStopsForGood() {
        // The neutral (later) button leaves the dialog due, so shown() returns one again. The
        // negative button then stores RATE_NEVER, and no dialog follows.
        dialogFor(20, day)!!.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shown()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertNull(shown())
        assertEquals(RateManager.RateState.RATE_NEVER.value, prefs.getInt("rate_state", 0))
    }
}
