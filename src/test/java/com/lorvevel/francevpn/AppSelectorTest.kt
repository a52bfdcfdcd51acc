/*
 * Tests the split-tunnel app picker. The @Before step installs four packages into the shadow
 * package manager. open() launches AppSelectorActivity and polls the main looper until its
 * RecyclerView has an adapter. rows() reads each row's subtitle, which shows the package name, and
 * tick() clicks a row. The ticked set is read from and saved to the default shared preferences
 * under "split_tunnel_apps", so each test writes that set before opening the screen.
 */
package com.lorvevel.francevpn

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppSelectorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun installApps() {
        // Installed apps: three that hold INTERNET and one that does not.
        listOf("a.zebra" to "Zebra", "b.maps" to "Maps", "c.browser" to "browser", "d.calc" to "Calculator")
            .forEachIndexed { i, (name, label) ->
                shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                    packageName = name
                    applicationInfo = ApplicationInfo().apply {
                        packageName = name
                        nonLocalizedLabel = label
                        // Each package gets its own uid from its index, 10100 to 10103.
                        uid = 10100 + i
                    }
                    // d.calc requests no permissions and is left out of the expected rows. The
                    // other three request INTERNET with the granted flag set.
                    if (name != "d.calc") {
                        requestedPermissions = arrayOf(Manifest.permission.INTERNET)
                        requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
                    }
                })
            }
    }

    // Starts the selector and waits (up to 10 s) for its list to load.
    private fun open(intent: Intent): Pair<Activity, RecyclerView> {
        val activity = Robolectric.buildActivity(AppSelectorActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycle_view)
        // The deadline is ten seconds in nanoseconds. The adapter is not there right after setup,
        // so the loop sleeps and idles the main looper until it appears. On timeout the pair is
        // returned with a null adapter, and rows() then throws.
        val end = System.nanoTime() + 10_000_000_000
        while (list.adapter == null && System.nanoTime() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return activity to list
    }

    private fun rows(list: RecyclerView): List<String> {
        // Idling for 100 ms lets filtering and layout run first. findViewHolderForAdapterPosition
        // gives null for a row that is not laid out, and the !! turns that into an exception.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.subtitle).text.toString()
        }
    }

    private fun tick(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()

    @Test
    fun listsInternetAppsSortedAndBackSavesTheTickedOnes() {
        prefs.edit().putStringSet("split_tunnel_apps", setOf("c.browser")).commit()
        val (activity, list) = open(Intent(app, AppSelectorActivity::class.java))
        // d.calc, which lacks INTERNET, is absent. The asserted order c.browser, b.maps, a.zebra
        // follows neither package name nor install order.
        assertEquals(listOf("c.browser", "b.maps", "a.zebra"), rows(list))
        val search = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView
        // The upper-case "MA" still finds b.maps, so matching ignores case.
        search.setQuery("MA", false)
        assertEquals(listOf("b.maps"), rows(list))
        // In the filtered list position 0 is b.maps, so this ticks it.
        tick(list, 0)
        search.setQuery("", false)
        assertEquals(listOf("c.browser", "b.maps", "a.zebra"), rows(list))
        // With the query cleared, position 2 is a.zebra.
        tick(list, 2)
        // Back while a search hides entries still saves the hidden ticked ones.
        search.setQuery("zeb", false)
        activity.onBackPressed()
        // The saved set holds the seeded c.browser plus both ticks, even though the "zeb" query
        // hides c.browser and b.maps when back is pressed.
        assertEquals(setOf("c.browser", "b.maps", "a.zebra"), prefs.getStringSet("split_tunnel_apps", null))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun clearStartsWithNothingTicked() {
        prefs.edit().putStringSet("split_tunnel_apps", setOf("c.browser")).commit()
        // The "clear" extra drops the seeded c.browser, so back saves an empty set instead of
        // keeping it.
        val (activity, _) = open(Intent(app, AppSelectorActivity::class.java).putExtra("clear", true))
        activity.onBackPressed()
        assertEquals(emptySet<String>(), prefs.getStringSet("split_tunnel_apps", null))
    }
}
