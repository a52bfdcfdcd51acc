/*
 * Tests SettingsActivity's preference list. Five taps on the app_version row open DebugActivity.
 * Choosing split_tunnel_mode entries opens AppSelectorActivity with or without "clear" and changes
 * the summary. tap() finds a row by its preference key and clicks it. choose() taps the mode row,
 * clicks an item in the dialog that appears and returns the intent started for a result.
 */
package com.lorvevel.francevpn

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.preference.ListPreference
import android.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    // Taps the row of the preference with the given key, as the preference list does.
    private fun tap(key: String) {
        val list = settings.listView
        // first() throws if no row has that key, so the test fails at once.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? android.preference.Preference)?.key == key }
        list.performItemClick(null, position, 0)
    }

    @Test
    fun fiveQuickTapsOnTheVersionOpenTheDebugScreen() {
        // The taps run back to back. The first four start nothing, and only the fifth starts
        // DebugActivity.
        repeat(4) { tap("app_version") }
        assertNull(shadowOf(app).nextStartedActivity)
        tap("app_version")
        assertEquals(DebugActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    // Picks a mode in the preference's dialog; the dialog's window is not attached here, so the
    // dismissal the click posts to it is done at once. Returns the activity it started, if any.
    private fun choose(index: Int): Intent? {
        tap("split_tunnel_mode")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).apply { shadowOf(this).clickOnItem(index) }.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        // The result is null when no activity was started for a result, as with index 0.
        return shadowOf(settings).nextStartedActivityForResult?.intent
    }

    @Test
    fun includeOrExcludeOpensTheSelectorClearingOnlyOnAModeChange() {
        val mode = settings.findPreference("split_tunnel_mode") as ListPreference
        // Index 1 is the "include" mode, as the value check below shows.
        val include = choose(1)!!
        assertEquals(AppSelectorActivity::class.java.name, include.component!!.className)
        assertEquals(true, include.hasExtra("clear"))
        assertEquals("include", mode.value)
        // Picking the mode already set still opens the selector, but without "clear". Switching to
        // index 2 is a change, so "clear" is set.
        assertEquals(false, choose(1)!!.hasExtra("clear"))
        assertEquals(true, choose(2)!!.hasExtra("clear"))
        // The count comes from split_tunnel_apps, which is empty at this point.
        assertEquals("Tunneling all but 0 App(s)", mode.summary)
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putStringSet("split_tunnel_apps", setOf("a.one", "b.two")).commit()
        // The summary is recounted when the selector's result comes back, so the two seeded apps
        // now show as 2.
        shadowOf(settings).receiveResult(include, Activity.RESULT_OK, null)
        assertEquals("Tunneling all but 2 App(s)", mode.summary)
        // Index 0 starts no selector and sets the summary for tunneling every app.
        assertNull(choose(0))
        assertEquals("Currently tunneling all Apps", mode.summary)
    }
}
