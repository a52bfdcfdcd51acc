/*
 * Holds a map of ad placement configurations, keyed by placement name and parsed from JSON.
 * loadConfigs runs once per process: it sets the cache file path and applies the cached file, or
 * the bundled "adconfig" raw resource when no cache exists. It then starts a background fetch if
 * the stored next-fetch time has passed. AdConfigFetcher downloads the JSON, applies it and caches
 * it, and stores the next fetch time: one day ahead after success or 20 minutes after a failure.
 * applyConfig always replaces configs as a whole and may also store a useLocalAdmob_v2 preference.
 */
package com.lorvevel.francevpn

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log
import okhttp3.Request
import java.io.File
import java.io.FileWriter
import org.json.JSONObject

object AdConfig {
    private const val CONFIG_URL = "https://adconfig.example/adconfig_android_v2.json"
    // one day
    private const val CHECK_INTERVAL_SUCCESS = 24L*60L*60L*1000L
    // 20 minutes
    private const val CHECK_INTERVAL_FAILED = 20L*60L*1000L

    @Volatile
    var configs : Map<String, AdPlacementConfig> = mapOf()
        private set
    /**
     * Null until loadConfigs sets it; readConfig and deleteCache assert it with !!, so they and
     * writeCache rely on loadConfigs having run first.
     */
    private var configFile : File? = null
    /**
     * Set before any work, so later calls do nothing even when the first load threw.
     */
    private var loaded = false
    private val TAG = AdConfig::class.java.simpleName

    class AdNetworkTag {
        var network = ""
            private set
        var placementId = ""
            private set
        var extra = ""
            private set

        /**
         * Throws JSONException when network or placementId is missing; extra is optional and stays
         * "" when absent.
         */
        fun loadFromJson(obj : JSONObject) {
            network = obj.getString("network")
            placementId = obj.getString("placementId")
            if (obj.has("extra")) {
                extra = obj.getString("extra")
            }
        }

    }

    class AdPlacementConfig {
        var isEnabled = true
            private set
        val tags : MutableList<AdNetworkTag> = mutableListOf()
        val params : MutableMap<String, String> = mutableMapOf()

        /**
         * "enabled" and "tags" are required, and every other key is copied into params as a
         * string. For example, {"enabled":true,"tags":[],"countries":"FR,DE"} leaves params =
         * {countries="FR,DE"}. Clearing first makes a reload replace the old values instead of
         * merging.
         */
        fun loadFromJson(obj : JSONObject) {
            isEnabled = obj.getBoolean("enabled")
            val tagsJson = obj.getJSONArray("tags")
            tags.clear()
            for (i in 0 until tagsJson.length()) {
                val tag = AdNetworkTag()
                tag.loadFromJson(tagsJson.getJSONObject(i))
                tags.add(tag)
            }
            params.clear()
            for (key in obj.keys()) {
                if (key == "enabled" || key == "tags") {
                    continue
                }
                params[key] = obj.getString(key)
            }
        }

    }

    /**
     * Runs on a new thread started by fetchRemote; the network call blocks that thread.
     */
    private class AdConfigFetcher(private val context : Context, private val preferences : SharedPreferences) : Runnable {
        override fun run() {
            try {
                val request = Request.Builder()
                        .url(CONFIG_URL)
                        .get()
                        .build()
                val client = APIClient.getClient()
                val response = client.newCall(request).execute()
                // A non-2xx reply applies nothing and leaves the stored next-fetch time unchanged.
                if (response.code in 200..299) {
                    val body = response.body
                    if (body == null) {
                        throw NullPointerException()
                    }

                    val content = body.string()
                    // Just check some arbitrary minimum length that isn't supposed to
                    // be short.
                    if (content.length > 100) {
                        // Applying before caching means invalid JSON throws here, so it is never
                        // written to the cache and the failure path schedules a retry.
                        applyConfig(content, context)
                        writeCache(content)
                        val editor = preferences.edit()
                        editor.putLong("adconfig_fetch_again", System.currentTimeMillis() + CHECK_INTERVAL_SUCCESS)
                        editor.commit()
                    }
                }
                response.close()
            } catch (error : Exception) {
                Log.e(TAG, "failed to fetch adconfig: $error")
                try {
                    // Delay our next fetch attempt
                    val editor = preferences.edit()
                    editor.putLong("adconfig_fetch_again", System.currentTimeMillis() + CHECK_INTERVAL_FAILED)
                    editor.commit()
                } catch (error : Exception) {
                }
            }
        }
    }

    /**
     * The cache file wins over the bundled resource; if no raw resource named "adconfig" exists,
     * getIdentifier returns 0 and openRawResource throws.
     */
    private fun readConfig(context: Context) : String {
        val config = configFile
        return if (config!!.exists()) {
            config.readText()
        } else {
            val fid = context.resources.getIdentifier("adconfig", "raw", context.packageName)
            val stream = context.resources.openRawResource(fid)
            val bytes = stream.use { it.readBytes() }
            String(bytes)
        }
    }

    fun loadConfigs(context: Context) {
        if (!loaded) {
            loaded = true

            configFile = File(context.filesDir, "adconfig_v2.json")
            try {
                applyConfig(readConfig(context), context)
            } catch (error : Exception) {
                // A corrupt cache is deleted so that the second readConfig falls back to the
                // bundled resource; an error there propagates to the caller.
                deleteCache()
                applyConfig(readConfig(context), context)
            }

            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val fetchAgainEpoch = preferences.getLong("adconfig_fetch_again", -1)
            // -1 means no fetch time was ever stored, so the first run always fetches.
            if (fetchAgainEpoch == -1L || fetchAgainEpoch < System.currentTimeMillis()) {
                fetchRemote(context)
            }
        }
    }

    /**
     * Ignores the schedule; each call starts another thread.
     */
    fun fetchRemote(context : Context) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        Thread(AdConfigFetcher(context, preferences)).start()
    }

    private fun deleteCache() {
        val config = configFile
        if (config!!.exists()) {
            config.delete()
        }
    }

    /**
     * Example: localadmob enabled with countries "FR,DE" and a detected code of "DE" stores false;
     * a detected "" never matches. Without a localadmob placement, the preference keeps its old
     * value.
     */
    private fun applyConfig(configStr : String, context : Context) {
        val newConfigs = mutableMapOf<String, AdPlacementConfig>()
        val root = JSONObject(configStr)
        for (placement in root.keys()) {
            val config = AdPlacementConfig()
            val obj = root.getJSONObject(placement)
            config.loadFromJson(obj)
            newConfigs[placement] = config
        }
        configs = newConfigs

        if (configs.containsKey("localadmob")) {
            val localAdMobConfig = configs["localadmob"]

            var useLocalAdmob = localAdMobConfig!!.isEnabled
            if (localAdMobConfig.params.containsKey("countries")) {
                val country = CountryDetector.getCountryCode(context)
                // Entries are compared exactly, so any spaces around the commas become part of a
                // code.
                val countries = localAdMobConfig.params["countries"]!!.split(",")
                if (country != "" && countries.contains(country)) {
                    useLocalAdmob = false
                }
            }

            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putBoolean("useLocalAdmob_v2", useLocalAdmob)
            editor.commit()
        }
    }

    /**
     * Overwrites the file (append is false) with the full JSON text.
     */
    private fun writeCache(configStr : String) {
        val out = FileWriter(configFile, false)
        out.write(configStr)
        out.close()
    }

    fun getTag() : String {
        return TAG
    }
}
