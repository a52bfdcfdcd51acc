package com.lorvevel.francevpn

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

object CountryDetector {
    /**
     * The user's country as an upper-case ISO code: from the mobile network, else the SIM, else
     * the locale; "" when none of them has one.
     */
    fun getCountryCode(context: Context): String {
        // Without a telephony service both telephony sources are null and only the locale counts.
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val codes = listOf(telephony?.networkCountryIso, telephony?.simCountryIso, Locale.getDefault().country)
        // firstOrNull skips null and "". Telephony gives lower-case codes such as "fr", hence the
        // upper-casing to "FR".
        return (codes.firstOrNull { !it.isNullOrEmpty() } ?: "").uppercase(Locale.ROOT)
    }
}
