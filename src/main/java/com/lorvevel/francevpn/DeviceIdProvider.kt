package com.lorvevel.francevpn

import android.content.Context
import android.preference.PreferenceManager
import java.security.MessageDigest
import java.util.UUID

object DeviceIdProvider {
    /**
     * A random id, made on the first call and kept in the preferences, so it stays the same for
     * this install.
     */
    @Synchronized
    fun getDeviceId(context: Context): String {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        var deviceId = preferences.getString("device_id", null)
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString()
            // commit() writes at once, so the id is stored before it is returned.
            preferences.edit().putString("device_id", deviceId).commit()
        }
        return deviceId
    }

    /**
     * SHA-256 of the device id in lower-case hex; the API uses it as the password.
     */
    fun getHashedDeviceId(context: Context): String {
        val hash = MessageDigest.getInstance("SHA-256").digest(getDeviceId(context).toByteArray())
        // Each byte gives two hex digits (0x0a gives "0a", -1 gives "ff"), so the 32 bytes give 64
        // characters.
        return hash.joinToString("") { "%02x".format(it) }
    }
}
