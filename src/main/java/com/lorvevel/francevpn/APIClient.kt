package com.lorvevel.francevpn

import android.content.Context
import android.preference.PreferenceManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

object APIClient {
    /**
     * One client for every call, so its connection pool and threads are shared.
     */
    private val client = OkHttpClient()

    fun getClient(): OkHttpClient {
        return client
    }

    /**
     * The production address comes from R.string.api_url; the "api_url" preference overrides it.
     */
    private fun getApiUrl(context: Context): String {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        return preferences.getString("api_url", null) ?: context.getString(R.string.api_url)
    }

    /**
     * Posts params, with the device info added, as JSON to <api url>/<module>/<action>. Returns
     * null when the call fails or the status is not 200 (a 410 clears the registration flags).
     */
    fun callApi(context: Context, module: String, action: String, params: JSONObject = JSONObject()): Response? {
        val response = try {
            RegistrationManager.addDeviceInfo(context, params)
            val request = Request.Builder()
                .url(getApiUrl(context) + "/" + module + "/" + action)
                .post(params.toString().toRequestBody("application/json".toMediaType()))
                .build()
            // execute() blocks until the answer arrives, so callApi must run off the main thread.
            client.newCall(request).execute()
        } catch (e: Exception) {
            return null
        }
        // Only a status that handleRegistrationStatus accepts hands the response to the caller.
        // Any other is closed here so its connection goes back to the pool.
        if (RegistrationManager.handleRegistrationStatus(context, response.code)) {
            return response
        }
        response.close()
        return null
    }

    /**
     * Sends the feedback with the infos NetworkInfoCollector gathers; true when the API took it.
     */
    fun sendFeedback(context: Context, message: String, email: String): Boolean {
        val params = JSONObject()
        params.put("message", message)
        params.put("email", email)
        params.put("infos", NetworkInfoCollector.collectInfos())
        val response = callApi(context, "user", "feedback", params) ?: return false
        // The JSON "status" field in the body decides, not the HTTP code. use() closes the
        // response either way.
        return response.use { JSONObject(it.body!!.string()).getInt("status") == 200 }
    }

    class ApiException(message: String) : Exception(message)
}
