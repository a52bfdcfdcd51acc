/*
 * Tests how AdConfig.loadConfigs picks its source. A valid cache file wins, while a broken one is
 * deleted and the bundled configs are used instead. The useLocalAdmob_v2 preference follows the
 * network country. useAdConfig resets AdConfig before each load, so every loadConfigs call reads
 * its sources again.
 */
package com.lorvevel.francevpn

import android.content.Context
import android.preference.PreferenceManager
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Robolectric reuses one sandbox classloader for all tests of a run, so AdConfig's load-once flag
 * survives between tests: it is cleared through reflection. The cache file is written (or removed)
 * and the remote fetch put off, so only the local sources count.
 */
fun useAdConfig(cache: String?): File {
    val app = RuntimeEnvironment.getApplication()
    // The field is static, so it is set with a null receiver.
    AdConfig::class.java.getDeclaredField("loaded").apply { isAccessible = true }.set(null, false)
    PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("adconfig_fetch_again", Long.MAX_VALUE).commit()
    val file = File(app.filesDir, "adconfig_v2.json")
    if (cache == null) file.delete() else file.writeText(cache)
    return file
}

@RunWith(RobolectricTestRunner::class)
class AdConfigTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun cacheIsPreferredAndBrokenCacheFallsBackToBundled() {
        useAdConfig("""{"banner": {"enabled": false, "tags": []}}""")
        AdConfig.loadConfigs(app)
        assertEquals(setOf("banner"), AdConfig.configs.keys)
        assertFalse(AdConfig.configs["banner"]!!.isEnabled)

        // The broken cache must be deleted. The configs then come from the bundled source, where
        // banner is enabled and return_interstitial has an interval of 300000.
        val file = useAdConfig("{broken")
        AdConfig.loadConfigs(app)
        assertFalse(file.exists())
        assertTrue(AdConfig.configs["banner"]!!.isEnabled)
        assertEquals("300000", AdConfig.configs["return_interstitial"]!!.params["interval"])
    }

    @Test
    fun localAdmobIsOffInListedCountry() {
        val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // fr expects false and de expects true. The preference default below is the opposite of
        // the expected value, so the assertion fails if loadConfigs never writes the preference.
        for ((iso, expected) in listOf("fr" to false, "de" to true)) {
            telephony.setNetworkCountryIso(iso)
            useAdConfig(null)
            AdConfig.loadConfigs(app)
            assertEquals(iso, expected, prefs.getBoolean("useLocalAdmob_v2", !expected))
        }
    }
}
