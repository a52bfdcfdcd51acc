/*
 * Checks which of KillSwitchActivity's three panels is visible before and after
 * AndroidOpenvpnService connects. panels() builds a new activity on each call, so it reflects the
 * service state at that moment. The service is built straight from a connect intent for "fr" and
 * polled for up to ten seconds. tearDown disconnects any running instance and idles the looper
 * before stopping the api.
 */
package com.lorvevel.francevpn

import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import com.lorvevel.francevpn.openvpn.AndroidOpenvpnService
import com.lorvevel.francevpn.openvpn.AndroidOpenvpnService.ConnectionState
import com.lorvevel.francevpn.stub.ApiStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KillSwitchTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The api starts when the test instance is built. JUnit builds one instance per test method.
     */
    private val api = ApiStandIn().start()

    @After
    fun tearDown() {
        AndroidOpenvpnService.instance?.disconnect()
        shadowOf(Looper.getMainLooper()).idle()
        api.stop()
    }

    // Which of the available, not-connected and unavailable panels show.
    private fun panels(): List<Boolean> {
        val activity = Robolectric.buildActivity(KillSwitchActivity::class.java).setup().get()
        return listOf(R.id.kill_switch_available, R.id.kill_switch_not_connected, R.id.kill_switch_unavailable)
            .map { activity.findViewById<View>(it).visibility == View.VISIBLE }
    }

    @Test
    fun showsTheSettingsPanelOnlyWhileConnected() {
        // With no service running, only the not-connected panel is visible.
        assertEquals(listOf(false, true, false), panels())
        // This points the app at this test's api before the service is started.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_url", api.url).commit()
        val intent = Intent(app, AndroidOpenvpnService::class.java).setAction("CONNECT_VPN_ACTION").putExtra("country", "fr")
        val service = Robolectric.buildService(AndroidOpenvpnService::class.java, intent).create().startCommand(0, 1).get()
        val end = System.currentTimeMillis() + 10000
        // On timeout the loop just ends, and the identity and panel assertions then fail.
        while (service.getState() != ConnectionState.Connected && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // This is an identity check: the static instance must be the very service built above.
        assertTrue(AndroidOpenvpnService.instance === service)
        assertEquals(listOf(true, false, false), panels())
    }
}
