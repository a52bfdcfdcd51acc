/*
 * Drives MainActivity with ad configs written through useAdConfig and checks the analytics events
 * recorded through FirebaseAnalytics.events as (name, bundle) pairs. One test checks that a banner
 * falls back across networks and logs banner_no_fill when none fills. The other checks that a
 * closed interstitial suppresses exactly one return interstitial on resume.
 */
package com.lorvevel.francevpn

import android.os.Looper
import android.preference.PreferenceManager
import android.widget.LinearLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.lorvevel.francevpn.stub.ApiStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = FirebaseAnalytics.getInstance(app).events
    private lateinit var api: ApiStandIn

    @Before
    fun setUp() {
        // api_url points the app at the ApiStandIn started here, and it is stopped again after
        // each test.
        api = ApiStandIn().start()
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("api_url", api.url).putBoolean("skipped_intro", true).commit()
        // Cleared so the counts and lists below see only this test's events.
        events.clear()
    }

    @After
    fun tearDown() = api.stop()

    private fun tag(network: String, id: String) = """{"network": "$network", "placementId": "$id"}"""

    /**
     * The config is written before setup so the activity loads it; idling the main looper then
     * runs the work the activity posted there.
     */
    private fun startMain(config: String) = Robolectric.buildActivity(MainActivity::class.java).also {
        useAdConfig(config)
        it.setup()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The spot parameter of every event with this name, in the order recorded.
     */
    private fun spots(name: String) = events.filter { it.first == name }.map { it.second!!.getString("spot") }

    @Test
    fun bannerFallsToNextNetworkAndEmptiesWhenAllFail() {
        // The test expects the admob tag with an empty id to give no ad and the fb tag to fill,
        // which leaves a single facebook AdView and no banner_no_fill event.
        var banner = startMain("""{"banner": {"enabled": true, "tags": [${tag("admob", "")}, ${tag("fb", "fb-banner")}]}}""")
                .get().findViewById<LinearLayout>(R.id.adView)
        assertEquals(1, banner.childCount)
        assertTrue(banner.getChildAt(0) is com.facebook.ads.AdView)
        assertFalse(events.any { it.first == "banner_no_fill" })

        banner = startMain("""{"banner": {"enabled": true, "tags": [${tag("admob", "")}, ${tag("fb", "")}]}}""")
                .get().findViewById(R.id.adView)
        // With both ids empty no network fills, so the banner stays empty and banner_no_fill is
        // logged exactly once.
        assertEquals(0, banner.childCount)
        assertEquals(1, events.count { it.first == "banner_no_fill" })
    }

    @Test
    fun closedInterstitialSkipsNextResumeAdOnce() {
        val controller = startMain("""{"return_interstitial": {"enabled": true, "interval": 60000, "tags": [${tag("admob", "r")}]},
            "connect_interstitial": {"enabled": true, "tags": [${tag("fb", "c")}]}}""")
        val activity = controller.get()
        // adManager is private in MainActivity, so it is read through reflection.
        val ads = MainActivity::class.java.getDeclaredField("adManager").apply { isAccessible = true }.get(activity) as AdManager
        ads.showInterstitial("connect_interstitial", activity, activity, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("connect_interstitial"), spots("interstitial_shown"))
        assertTrue(ads.interstitialShown)

        ads.lastShownTime = 0 // the return interstitial is due
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        // The first resume after the shown interstitial must show nothing and clear
        // interstitialShown.
        assertEquals(listOf("connect_interstitial"), spots("interstitial_shown"))
        assertFalse(ads.interstitialShown)

        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        // The second resume shows the return interstitial, so the spots are the connect
        // interstitial followed by the return interstitial.
        assertEquals(listOf("connect_interstitial", "return_interstitial"), spots("interstitial_shown"))
    }
}
