/*
 * Tests AndroidOpenvpnService and the parts of the app that start it, against an ApiStandIn whose
 * url is stored as api_url. Robolectric only records startService calls, so runStartedService()
 * takes the queued intent and builds and starts the service from it. waitFor() polls for up to ten
 * seconds, idling the main looper between checks. A connection counts as ended when the state is
 * Disconnected and the static instance is null. tearDown disconnects any live instance, so one
 * test's connection does not carry into the next.
 */
package com.lorvevel.francevpn

import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.TextView
import com.lorvevel.francevpn.openvpn.AndroidOpenvpnService
import com.lorvevel.francevpn.openvpn.AndroidOpenvpnService.ConnectionState
import com.lorvevel.francevpn.openvpn.GrantPermissionActivity
import com.lorvevel.francevpn.stub.ApiStandIn
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * This is built per test instance, so each test method gets its own api.
     */
    private val api = ApiStandIn().start()

    @Before
    fun setUp() {
        prefs.edit().putString("api_url", api.url).commit()
        // A null prepare result means VpnService.prepare reports that consent is already given.
        // Tests that need a consent request set an Intent instead.
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun tearDown() {
        AndroidOpenvpnService.instance?.disconnect()
        shadowOf(Looper.getMainLooper()).idle()
        api.stop()
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!cond()) {
            // The fail message carries the label, so a timeout names the condition that never
            // held.
            if (System.currentTimeMillis() > end) fail("timeout: $what")
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    // Runs the start request the app made, as the host would.
    private fun runStartedService(): AndroidOpenvpnService {
        val intent = shadowOf(app).nextStartedService
        assertEquals("CONNECT_VPN_ACTION", intent.action)
        return Robolectric.buildService(AndroidOpenvpnService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun startService(country: String): AndroidOpenvpnService {
        app.startService(Intent(app, AndroidOpenvpnService::class.java).setAction("CONNECT_VPN_ACTION").putExtra("country", country))
        return runStartedService()
    }

    private fun ended(service: AndroidOpenvpnService) =
        service.getState() == ConnectionState.Disconnected && AndroidOpenvpnService.instance == null

    @Test
    fun connectAndDisconnectFromMainActivity() {
        // last_location "fr" makes the switch connect to France. skipped_intro keeps MainActivity
        // from forwarding to the intro.
        prefs.edit().putBoolean("skipped_intro", true).putString("last_location", "fr").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.button_switch.performClick()
        val service = runStartedService()
        // The wait also requires outgoing bytes, so the traffic display has a nonzero value to
        // show.
        waitFor("connected with traffic") { service.getState() == ConnectionState.Connected && service.getBytesOut() > 0 }
        waitFor("traffic shown") {
            // The upload field must show the number part of splitSizeParts for the current byte
            // count. The check runs inside waitFor because the count keeps changing.
            activity.textView_uploadValue.text.toString() == DataSizeFormatter.splitSizeParts(service.getBytesOut(), false).first
        }
        assertEquals("Connected", activity.button_switch.text.toString())
        assertEquals("France, Paris", activity.textView_currentLocation.text.toString())
        // The service's current location must have latitude 48.8566, within 1e-6, matching the
        // "France, Paris" label.
        assertEquals(48.8566, service.currentLocation()!!.latitude, 1e-6)
        // single() fails unless exactly one notification is posted. Its tap intent carries a
        // disconnect extra, and its text shows the up-arrow traffic count.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertTrue(shadowOf(notification.contentIntent).savedIntent.hasExtra("disconnect"))
        assertTrue(notification.extras.getCharSequence("android.text").toString().contains("↑"))

        activity.button_switch.performClick()
        // Disconnecting asks for confirmation, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("disconnected") { ended(service) }
        assertEquals("Connect VPN", activity.button_switch.text.toString())
        // After a real connection, connected_time is above zero and the notification is gone.
        assertTrue(prefs.getLong("connected_time", 0) > 0)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun getServerFailureEndsDisconnected() {
        // The unknown country "xx" ends disconnected. Then, with the api stopped, the known code
        // "fr" also ends disconnected. Neither adds connected time, so connected_time stays 0.
        val unknown = startService("xx")
        waitFor("unknown country ends") { ended(unknown) }
        api.stop()
        val noApi = startService("fr")
        waitFor("no API ends") { ended(noApi) }
        assertEquals(0L, prefs.getLong("connected_time", 0))
    }

    // The stand-in API always gives remotes, so the engine's other refusal is used: its auth file is
    // no regular file (a named pipe, which the test reads to see what the service wrote).
    @Test
    fun engineRefusalEndsDisconnected() {
        val auth = File(app.filesDir, "auth.txt")
        // mkfifo must be on the host and exit with 0. The named pipe then takes the place of the
        // auth file.
        assertEquals(0, ProcessBuilder("mkfifo", auth.path).start().waitFor())
        var written: String? = null
        // Reading a FIFO blocks until a writer opens it, so this thread waits for the service's
        // write. It is a daemon so it cannot keep the JVM alive if nothing writes.
        thread(isDaemon = true) { written = auth.readText() }
        val service = startService("nl")
        waitFor("refused") { ended(service) }
        // The service writes the device id, then its hashed form, each followed by a newline.
        assertEquals(DeviceIdProvider.getDeviceId(app) + "\n" + DeviceIdProvider.getHashedDeviceId(app) + "\n", written)
        // The refusal is logged with a throwable whose message reports exit code 1.
        assertTrue(ShadowLog.getLogs().any { it.throwable?.message == "engine exited with 1" })
    }

    @Test
    fun debugStatusCountsConnectedTime() {
        val service = startService("de")
        waitFor("connected") { service.getState() == ConnectionState.Connected }
        // connectedAt is private. Setting it by reflection moves the connection start back by a
        // known amount.
        val connectedAt = AndroidOpenvpnService::class.java.getDeclaredField("connectedAt").apply { isAccessible = true }
        val status = Robolectric.buildActivity(DebugActivity::class.java).setup().get().findViewById<TextView>(R.id.textView_currentLocation)
        // 86,400,000 ms is exactly one day, shown as "1 day 00:00:00". 5,000 ms more gives "1 day
        // 00:00:05".
        for ((ago, shown) in listOf(86400000L to "1 day 00:00:00", 86405000L to "1 day 00:00:05")) {
            connectedAt.set(service, System.currentTimeMillis() - ago)
            // Idling one second lets the debug screen's posted status update run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals("Status: Connected, connected since: $shown", status.text.toString())
        }
    }

    @Test
    fun appUpdateMakesNextConnectExtractEngine() {
        // A file is put where the engine goes, with text that does not start with "#!".
        val lib = File(app.filesDir, "libopenvpn.so")
        lib.writeText("engine of the previous version")
        // The package-replaced broadcast deletes the file, so the next connect must extract the
        // engine again.
        AppUpdatedReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertFalse(lib.exists())
        val service = startService("us")
        waitFor("connected") { service.getState() == ConnectionState.Connected }
        // The newly extracted engine starts with "#!", unlike the text written above.
        assertTrue(lib.readText().startsWith("#!"))
    }

    @Test
    fun bootReceiverNeedsBootStartRegistrationAndConsent() {
        prefs.edit().putString("last_location", "de").commit()
        // Bit 1 sets start_on_boot, bit 2 sets api_registered, and bit 4 gives consent (a null
        // prepare result). Only mask 7, with all three set, may start the service. For example,
        // mask 5 lacks registration and must start nothing.
        for (mask in 0..7) {
            prefs.edit().putBoolean("start_on_boot", mask and 1 != 0).putBoolean("api_registered", mask and 2 != 0).commit()
            ShadowVpnService.setPrepareResult(if (mask and 4 != 0) null else Intent("consent"))
            BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
            // nextStartedService takes from the queue, so each round sees only its own start, or
            // null.
            val started = shadowOf(app).nextStartedService
            if (mask == 7) assertEquals("de", started.getStringExtra("country")) else assertNull("case $mask", started)
        }
    }

    @Test
    fun networkReceiverStartsOnOpenSavedWifiOnly() {
        prefs.edit().putBoolean("startOnUnprotectedWifi", true).commit()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val wifi = app.getSystemService(WifiManager::class.java)
        val info = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("cafe") }
        shadowOf(wifi).setConnectionInfo(info)
        // Three saved-network setups: one with a pre-shared key, one with WEP key 0, and one with
        // neither. Only the last counts as open.
        val protections = listOf<(WifiConfiguration) -> Unit>({ it.preSharedKey = "\"secret\"" }, { it.wepKeys[0] = "\"secret\"" }, {})
        for (protect in protections) {
            // Earlier configurations are removed so only the current one matches the SSID.
            wifi.configuredNetworks.forEach { wifi.removeNetwork(it.networkId) }
            wifi.addNetwork(WifiConfiguration().apply { SSID = info.ssid; protect(this) })
            NetworkStateChangedReceiver().onReceive(app, Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            val started = shadowOf(app).nextStartedService
            // Only the unprotected network leads to a connect request.
            if (protect === protections.last()) assertEquals("CONNECT_VPN_ACTION", started.action) else assertNull(started)
        }
    }

    @Test
    fun grantPermissionActivityReturnsConsent() {
        // With a null prepare result, consent already exists, so the activity returns RESULT_OK
        // and finishes without asking.
        val granted = Robolectric.buildActivity(GrantPermissionActivity::class.java).setup().get()
        assertEquals(Activity.RESULT_OK, shadowOf(granted).resultCode)
        assertTrue(granted.isFinishing)
        ShadowVpnService.setPrepareResult(Intent("consent"))
        val asked = Robolectric.buildActivity(GrantPermissionActivity::class.java).setup().get()
        // With a consent Intent set, the activity starts that intent for a result. A cancel is
        // passed on as its own result, and it finishes.
        val request = shadowOf(asked).nextStartedActivityForResult
        assertEquals("consent", request.intent.action)
        shadowOf(asked).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(asked).resultCode)
        assertTrue(asked.isFinishing)
    }
}
