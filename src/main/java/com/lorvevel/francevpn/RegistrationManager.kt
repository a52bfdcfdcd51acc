/*
 * Tracks the device's registration with the backend API and the registration of its push token,
 * using the shared-preference flags "api_registered" and "fcm_registered".
 * registerFcmTokenIfNeeded first makes sure the API registration exists, then sends the stored
 * "fcm_token" and sets its flag only on status 200. handleRegistrationStatus clears both flags
 * when the server answers 410, so the next IfNeeded calls register again.
 */
package com.lorvevel.francevpn

import android.content.Context
import android.preference.PreferenceManager
import org.json.JSONException
import org.json.JSONObject

class RegistrationManager {
    companion object {
        @Throws(JSONException::class)
        fun addDeviceInfo(context: Context, jsonObj: JSONObject) {
            jsonObj.put("deviceid", DeviceIdProvider.getDeviceId(context))
            jsonObj.put("password", DeviceIdProvider.getHashedDeviceId(context))
            jsonObj.put("lang", "en")
        }

        /**
         * registers the device at the API and remembers a successful registration in shared preferences
         */
        private fun registerApi(context: Context) {
            val jsonObj = JSONObject()
            // The request body is an empty JSONObject here.
            val response = APIClient.callApi(context, "user", "create", jsonObj)
            if (response != null && response.code == 200) {
                val editSettings = PreferenceManager.getDefaultSharedPreferences(context).edit()
                editSettings.putBoolean("api_registered", true)
                // commit writes synchronously, so the flag is stored before this method returns.
                editSettings.commit()
            } else {
                // Any other result throws. The reason is null when the response or its body is
                // null.
                val reason = if ((response == null) || (response.body == null)) null else response.body!!.string()
                throw RegistrationFailedException("Status Code is not 200:" + reason)
            }
        }

        fun registerApiIfNeeded(context: Context) {
            if (!isApiRegistered(context)) {
                registerApi(context)
            }
        }

        fun isApiRegistered(context: Context): Boolean {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.getBoolean("api_registered", false)
        }

        fun registerFcmTokenIfNeeded(context: Context) {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            if (sharedPreferences.getBoolean("fcm_registered", false)) {
                // Registration already done.
                return
            }

            // A RegistrationFailedException from here propagates to the caller and leaves
            // "fcm_registered" unset.
            registerApiIfNeeded(context)
            val token = sharedPreferences.getString("fcm_token", "")!!
            // An empty string means no token is stored yet; the next call tries again.
            if (token == "") {
                // token is missing
                return
            }

            if (sendFcmToken(token, context)) {
                val editSettings = sharedPreferences.edit()
                editSettings.putBoolean("fcm_registered", true)
                editSettings.commit()
            }
        }

        private fun sendFcmToken(token: String, context: Context): Boolean {
            try {
                val jsonObj = JSONObject()
                jsonObj.put("token", token)
                // A null response is turned into an exception so it also ends in false.
                val response = APIClient.callApi(context, "androidpush", "register", jsonObj) ?: throw NullPointerException()
                return response.code == 200
            } catch (ex: Exception) {
                return false
            }

        }

        /**
         * Returns true only for 200. A 410 also clears both flags, and any other code leaves them
         * as they are.
         */
        fun handleRegistrationStatus(context: Context, statusCode: Int): Boolean {
            if (statusCode == 410) {
                val settings = PreferenceManager.getDefaultSharedPreferences(context)
                val settingsEdit = settings.edit()
                settingsEdit.putBoolean("api_registered", false)
                settingsEdit.putBoolean("fcm_registered", false)
                settingsEdit.commit()
            }

            return statusCode == 200
        }

        /**
         * Carries "Status Code is not 200:" followed by the body text, or by "null" when there is
         * no body.
         */
        class RegistrationFailedException(override val message: String) : Exception(message)
    }
}
