/*
 * Tests voting in VoteLocationActivity against the api from WithApiStandIn, with the device
 * registered before each test. vote() picks France, submits and waits for the given result text.
 * The tests then check what was stored locally and on the api, and whether the submit button is
 * still enabled.
 */
package com.lorvevel.francevpn

import android.widget.Button
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class VoteLocationTest : WithApiStandIn() {
    @Before
    fun register() = RegistrationManager.registerApiIfNeeded(app)

    /** Picks France in the picker dialog, submits, and waits for the result's snackbar. */
    private fun vote(message: String): VoteLocationActivity {
        val activity = Robolectric.buildActivity(VoteLocationActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.select_country_button).performClick()
        waitUntil { ShadowDialog.getLatestDialog() != null }
        val items = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Adapter items are compared with the String "France". first() throws if France is not
        // listed.
        val france = (0 until items.adapter.count).first { items.adapter.getItem(it) == "France" }
        items.performItemClick(null, france, france.toLong())
        assertEquals("Select Country (France)", activity.findViewById<Button>(R.id.select_country_button).text)
        activity.findViewById<Button>(R.id.submit_button).performClick()
        waitUntil { hasText(activity.window.decorView, message) }
        return activity
    }

    @Test
    fun voteIsSentKeptAndLocksTheForm() {
        val activity = vote("Thanks for your vote!")
        // The vote is stored as the upper-case code FR in location_voted and in the api's votes
        // map, which is keyed by device id.
        assertEquals("FR", prefs.getString("location_voted", ""))
        assertEquals("FR", api.votes[DeviceIdProvider.getDeviceId(app)])
        assertFalse(activity.findViewById<Button>(R.id.submit_button).isEnabled)
    }

    @Test
    fun apiFailureShowsErrorAndLeavesFormOpen() {
        // With the api stopped, the submit fails. Nothing is saved, so location_voted reads as the
        // default empty string, and the button stays enabled.
        api.stop()
        val activity = vote("Sorry, there was an error!")
        assertEquals("", prefs.getString("location_voted", ""))
        assertTrue(activity.findViewById<Button>(R.id.submit_button).isEnabled)
    }
}
