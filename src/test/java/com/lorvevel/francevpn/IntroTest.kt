/*
 * Tests the intro flow. Before each test an ApiStandIn is started and its url stored as api_url,
 * and it is stopped after. One test checks that the three pages advance every six seconds, wrap
 * around, and use a replaced ViewPager scroller. The other checks that a first MainActivity launch
 * forwards to IntroActivity, and that "Get started" sets skipped_intro so later launches stay on
 * MainActivity.
 */
package com.lorvevel.francevpn

import android.os.Looper
import android.preference.PreferenceManager
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.lorvevel.francevpn.pager.FixedSpeedScroller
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class IntroTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var api: ApiStandIn

    @Before
    fun setUp() {
        api = ApiStandIn().start()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_url", api.url).commit()
    }

    @After
    fun tearDown() = api.stop()

    @Test
    fun threePagesScrollOnEverySixSecondsWithFixedSpeed() {
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        val pager = intro.findViewById<ViewPager>(R.id.viewpager)
        assertEquals(3, pager.adapter!!.count)
        // mScroller is a private ViewPager field, read by reflection because ViewPager has no
        // getter for it.
        val field = ViewPager::class.java.getDeclaredField("mScroller").apply { isAccessible = true }
        assertTrue(field.get(pager) is FixedSpeedScroller)
        val pages = (1..3).map {
            // Each six-second idle must move one page: 0 to 1, 1 to 2, then 2 wraps to 0, giving
            // [1, 2, 0].
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            pager.currentItem
        }
        assertEquals(listOf(1, 2, 0), pages)
    }

    @Test
    fun getStartedSkipsTheIntroFromThenOn() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Without skipped_intro, MainActivity finishes at once and starts IntroActivity.
        assertTrue(first.isFinishing)
        val next = shadowOf(app).nextStartedActivity
        assertEquals(IntroActivity::class.java.name, next.component!!.className)
        val intro = Robolectric.buildActivity(IntroActivity::class.java, next).setup().get()
        intro.findViewById<Button>(R.id.try_getstarted).performClick()
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("skipped_intro", false))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(intro.isFinishing)
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(second.isFinishing)
        // This drains every activity started since. nextStartedActivity returns null when none are
        // left, which ends the sequence.
        assertFalse(generateSequence { shadowOf(app).nextStartedActivity }
            .any { it.component?.className == IntroActivity::class.java.name })
    }
}
