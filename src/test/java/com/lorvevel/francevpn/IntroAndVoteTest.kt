/*
 * Runs two checks without starting an api. The intro's LinePageIndicator must track the
 * ViewPager's page changes. VoteLocationActivity's country picker must list names in sorted order
 * and show the picked one on its button.
 */
package com.lorvevel.francevpn

import android.preference.PreferenceManager
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.viewpagerindicator.LinePageIndicator
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class IntroAndVoteTest {
    @Test
    fun indicatorFollowsPager() {
        // Registered already: no registration thread is started.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("api_registered", true).commit()
        val activity = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.viewpager)
        val indicator = activity.findViewById<LinePageIndicator>(R.id.indicator)
        assertEquals(0, indicator.currentPage)
        // Jumping straight from 0 to 2 shows that the indicator follows jumps, not just steps to a
        // neighbouring page.
        pager.currentItem = 2
        assertEquals(2, indicator.currentPage)
        pager.currentItem = 1
        assertEquals(1, indicator.currentPage)
    }

    @Test
    fun votePickerListsByNameAndButtonShowsChoice() {
        val activity = Robolectric.buildActivity(VoteLocationActivity::class.java).setup().get()
        val button = activity.findViewById<Button>(R.id.select_country_button)
        button.performClick()
        ShadowLooper.idleMainLooper()
        // The picker is an androidx AlertDialog, so the cast uses that class rather than
        // android.app.AlertDialog.
        val list: ListView = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val names = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        // sorted() uses natural String order, so the list must be in ascending, case-sensitive
        // order.
        assertEquals(names.sorted(), names)
        // The position is found by name, so the test does not depend on how many countries are
        // listed.
        list.performItemClick(null, names.indexOf("France"), 0)
        ShadowLooper.idleMainLooper()
        assertEquals("Select Country (France)", button.text.toString())
    }
}
