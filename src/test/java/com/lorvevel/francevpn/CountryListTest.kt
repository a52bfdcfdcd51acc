/*
 * Drives MainActivity's country picker from start to finish, using app, startMain and waitUntil
 * inherited from WithApiStandIn. The test waits for five rows, opens the selector, taps France,
 * and checks the saved location, the label and the hidden selector. It then presses connect,
 * grants the consent request, and checks that the started service carries the chosen country code.
 */
package com.lorvevel.francevpn

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CountryListTest : WithApiStandIn() {
    @Test
    fun tappedCountryIsShownSavedAndAskedForOnConnect() {
        val activity = startMain()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView_country)
        waitUntil { list.adapter?.itemCount == 5 }
        activity.findViewById<View>(R.id.textView_currentLocation2).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.view_countrySelector).visibility)
        // This reads the laid-out children rather than the adapter items, so all five rows must be
        // on screen.
        val names = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.country_name).text.toString() }
        assertEquals(listOf("Automatic", "Germany", "France", "Netherlands", "United States"), names)

        // Child 2 is France, after Automatic and Germany.
        list.getChildAt(2).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("fr", LocationStore.getLastLocation(app))
        val current = activity.findViewById<TextView>(R.id.textView_currentLocation)
        assertTrue(current.text.contains("France"))
        // Index 2 of compoundDrawables is the right-hand drawable, since the order is left, top,
        // right, bottom.
        assertNotNull(current.compoundDrawables[2])
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.view_countrySelector).visibility)

        activity.findViewById<View>(R.id.button_switch).performClick()
        // Connecting first starts a consent activity. Feeding RESULT_OK back for it is what lets
        // the service start with the country extra.
        val consent = shadowOf(app).nextStartedActivity
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null)
        assertEquals("fr", shadowOf(app).nextStartedService.getStringExtra("country"))
    }
}
