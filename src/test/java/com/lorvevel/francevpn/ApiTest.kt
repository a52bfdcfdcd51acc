/*
 * Runs app flows against ApiStandIn through WithApiStandIn. These cover registration from the
 * intro screen, the country list built from the API and then again with its cache present, and
 * re-registration after getServer is refused. waitUntil lets background API calls finish and runs
 * the results they post to the main looper.
 */
package com.lorvevel.francevpn

import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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

/** Runs the API stand-in for each test and points the app at it. */
abstract class WithApiStandIn {
    val app = RuntimeEnvironment.getApplication()
    val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Started before each test and stopped after it; api_url is pointed at its url.
     */
    lateinit var api: ApiStandIn

    @Before
    fun startApi() {
        api = ApiStandIn().start()
        prefs.edit().putString("api_url", api.url).commit()
    }

    @After
    fun stopApi() = api.stop()

    /** Idles the main looper until cond holds, for up to 10 s. */
    fun waitUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        // Each turn runs pending main-looper tasks, then sleeps 20 ms so background threads make
        // progress; the final idle runs anything posted by the turn that met cond.
        while (!cond()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun hasText(v: View, text: String): Boolean = (v is TextView && v.text.toString() == text) ||
            (v is ViewGroup && (0 until v.childCount).any { hasText(v.getChildAt(it), text) })

    fun startMain(): MainActivity {
        prefs.edit().putBoolean("skipped_intro", true).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }
}

@RunWith(RobolectricTestRunner::class)
class ApiTest : WithApiStandIn() {
    @Test
    fun firstIntroRegistersDevice() {
        Robolectric.buildActivity(IntroActivity::class.java).setup()
        waitUntil { prefs.getBoolean("api_registered", false) }
        // ApiStandIn records each device id with its password, and the password sent must be the
        // hashed id.
        assertEquals(DeviceIdProvider.getHashedDeviceId(app), api.devices[DeviceIdProvider.getDeviceId(app)])
    }

    @Test
    fun countryListIsAutoThenSortedCountriesAlsoFromCache() {
        val sorted = listOf("auto", "de", "fr", "nl", "us")
        // The second start runs with locations_cache already written and must give the same list
        // and cache.
        for (start in 1..2) {
            val activity = startMain()
            waitUntil { activity.findViewById<RecyclerView>(R.id.recyclerView_country).adapter?.itemCount == sorted.size }
            // "auto" comes first, followed by the codes in sorted order.
            assertEquals(sorted, activity.countryCodes)
            assertEquals(setOf("de", "fr", "nl", "us"), prefs.getStringSet("locations_cache", null))
        }
    }

    @Test
    fun getServerAnsweredWith410RegistersAgainAndRetries() {
        RegistrationManager.registerApiIfNeeded(app)
        // With its devices cleared, ApiStandIn no longer knows this device. getServer must then
        // register again and retry, still returning the fr server and leaving api_registered set.
        api.devices.clear()
        assertEquals("fr", LocationStore.getServer(app, "fr").getString("country"))
        assertTrue(prefs.getBoolean("api_registered", false))
        assertEquals(DeviceIdProvider.getHashedDeviceId(app), api.devices[DeviceIdProvider.getDeviceId(app)])
    }
}
