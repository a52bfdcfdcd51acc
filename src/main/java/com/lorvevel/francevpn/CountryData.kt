package com.lorvevel.francevpn

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import java.util.Locale

class CountryData {
    /**
     * Lower-case ISO code to the English country name from java.util.Locale, plus "auto".
     */
    private val namesByCode: Map<String, String> by lazy {
        val names = HashMap<String, String>()
        names["auto"] = "Automatic"
        for (code in Locale.getISOCountries()) {
            // A Locale with only a region gives the country name. The key is lower-cased, so "FR"
            // is stored as "fr".
            names[code.lowercase(Locale.ROOT)] = Locale("", code).getDisplayCountry(Locale.ENGLISH)
        }
        names
    }

    fun getCountryNames(): Map<String, String> {
        return namesByCode
    }

    /**
     * The drawable flag_<code>; a code without its own flag gets flag_auto.
     */
    fun loadFlag(context: Context, code: String): Drawable {
        // getIdentifier answers 0 when no drawable has that name.
        var id = context.resources.getIdentifier("flag_" + code.lowercase(Locale.ROOT), "drawable", context.packageName)
        if (id == 0) id = R.drawable.flag_auto
        return ContextCompat.getDrawable(context, id)!!
    }

    companion object {
        /**
         * One shared instance, so the names map is built at most once.
         */
        val instance = CountryData()
    }
}
