/*
 * Fetches server data from the API and keeps the country list and last chosen location in default
 * shared preferences. getServerList and getServer ensure API registration first, then call
 * APIClient. If the response is null and registration is missing, they register and retry once.
 * They then parse the JSON body and require a status of 200. getLocations builds distinct
 * countries from getServerList, caches them, and returns them sorted with "auto" first.
 * getLastLocation falls back to "auto" until saveLastLocation stores a value.
 */
package com.lorvevel.francevpn

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log

import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

class LocationStore {
    companion object {

        private val TAG = LocationStore::class.java.simpleName



        @Throws(Exception::class)
        fun getServerList(context: Context): JSONArray {
            RegistrationManager.registerApiIfNeeded(context)
            var response: Response? = APIClient.callApi(context, "openvpn", "list")
            // on failure, register again and retry once
            if (response == null && !RegistrationManager.isApiRegistered(context)) {
                RegistrationManager.registerApiIfNeeded(context)
                response = APIClient.callApi(context, "openvpn", "list")
            }
            // If the response is still null here, this throws. Callers see it as an exception,
            // like the other failures.
            val body = response!!.body!!
            val data = JSONObject(body.string())
            // The status checked here is the status field inside the JSON body.
            if (data.getInt("status") != 200) {
                throw APIClient.ApiException("Status Code != 200")
            }
            return data.getJSONArray("result")
        }



        @Throws(Exception::class)
        fun getServer(context: Context, country: String): JSONObject {
            RegistrationManager.registerApiIfNeeded(context)
            val params = JSONObject()
            params.put("pkg", context.packageName)
            // An empty string or "auto" leaves out country, so the API chooses the server.
            if (country != "" && country != "auto") {
                params.put("country", country)
            }
            var response: Response? = APIClient.callApi(context, "openvpn", "getserver", params)
            // on failure, register again and retry once
            if (response == null && !RegistrationManager.isApiRegistered(context)) {
                RegistrationManager.registerApiIfNeeded(context)
                response = APIClient.callApi(context, "openvpn", "getserver", params)
            }
            val body = response!!.body!!
            val data = JSONObject(body.string())
            if (data.getInt("status") != 200) {
                throw APIClient.ApiException("Status Code != 200")
            }
            return data.getJSONObject("result")
        }

        fun saveLastLocation(context: Context, loc: String) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val edit = preferences.edit()
            edit.putString("last_location", loc)
            edit.commit()
        }

        fun getLocations(context: Context, invalidatedCache: () -> Unit): List<String> {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // Holds the cached countries, which are empty on first use. The refresh may replace
            // it.
            var locationsSet: MutableSet<String>? = preferences.getStringSet("locations_cache", emptySet())
            val refresh = Runnable {
                try {
                    val servers = getServerList(context)
                    // LinkedHashSet drops repeated countries and keeps first-seen order.
                    val countries = LinkedHashSet<String>()
                    for (i in 0..servers.length() - 1) {
                        val s = servers.getJSONObject(i)
                        val newLocation = s.getString("country")
                        if (!countries.contains(newLocation)) {
                            countries.add(newLocation)
                        }
                    }
                    val countryList = countries.toMutableSet()
                    val edit = preferences.edit()
                    edit.putStringSet("locations_cache", countryList)
                    edit.commit()
                    // The callback runs only when the fetched set differs from the cache. For
                    // example, a cache of {FR, DE} and a fetch of {FR, DE, NL} triggers it. In
                    // background mode it runs on the worker thread.
                    if (countryList != locationsSet) {
                        invalidatedCache.invoke()
                    }
                    // In the synchronous path this reassignment decides the returned list. In the
                    // background path the list has already been built from the old cache.
                    locationsSet = countryList
                } catch (e: Exception) {
                    // Failures are only logged. With an empty cache, the result is then just
                    // ["auto"].
                    Log.e(TAG, e.toString())
                }
            }

            // with an empty cache load synchronously, otherwise refresh in the background
            if (locationsSet!!.isEmpty()) {
                // Blocks the caller until the request finishes or fails.
                refresh.run()
            } else {
                val thread = Thread { refresh.run() }
                thread.start()
            }
            // Sorts alphabetically and puts "auto" first. For example, {FR, DE} becomes [auto, DE,
            // FR].
            val lst = locationsSet!!.sorted().toMutableList()
            lst.add(0, "auto")
            return lst.toList()
        }

        fun getLastLocation(context: Context): String {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.getString("last_location", "auto")!!
        }
    }
}
