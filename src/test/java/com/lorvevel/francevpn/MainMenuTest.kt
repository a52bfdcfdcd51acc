/*
 * Tests MainActivity's drawer items and its quit button. start() starts an ApiStandIn, stores its
 * url and sets skipped_intro so MainActivity stays open. It then waits until the api has recorded
 * a device and clears the activities started so far. select() fires one menu item and returns the
 * activity that item started.
 */
package com.lorvevel.francevpn

import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import com.google.android.material.navigation.NavigationView
import com.lorvevel.francevpn.stub.ApiStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainMenuTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private lateinit var api: ApiStandIn
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        api = ApiStandIn().start()
        prefs.edit().putString("api_url", api.url).putBoolean("skipped_intro", true).commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The main screen loads the countries and registers in a thread: wait until it is done.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (api.devices.isNotEmpty()) break
            Thread.sleep(100)
        }
        // Clearing the queue means select() sees only the intent from its own menu action.
        shadowOf(app).clearNextStartedActivities()
    }

    @After
    fun stop() = api.stop()

    private fun select(id: Int): Intent {
        activity.findViewById<NavigationView>(R.id.nvView).menu.performIdentifierAction(id, 0)
        // nextStartedActivity returns null when the item started nothing, and the assertions then
        // fail on the null.
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun privacyOpensPolicy() {
        val intent = select(R.id.nav_privacy)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://policy.example/privacy-policy.html", intent.dataString)
    }

    @Test
    fun rateAppOpensStoreAndMarksRated() {
        val intent = select(R.id.nav_rate_app)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=com.lorvevel.francevpn&referrer=utm_source%3Dapp_rating", intent.dataString)
        // Opening the store also stores RATED_ALREADY in rate_state. RateManagerTest shows that
        // this state suppresses the rating dialog.
        assertEquals(RateManager.RateState.RATED_ALREADY.value, prefs.getInt("rate_state", 0))
    }

    @Test
    fun aboutOpensLicense() {
        assertEquals(LicenseActivity::class.java.name, select(R.id.nav_about).component!!.className)
    }

    @Test
    fun quitFinishes() {
        activity.findViewById<View>(R.id.button_quit).performClick()
        assertTrue(activity.isFinishing)
    }
}
