// Stand-in for the com.mukesh country picker library: the countries of java.util.Locale, each with
// the app's placeholder flag, listed in a dialog.
package com.mukesh.countrypicker

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.lorvevel.francevpn.R
import java.util.Locale

/** code: the upper-case ISO 3166 code, as Locale gives it; name: the English name. */
class Country(val name: String, val code: String, val flag: Int)

interface OnCountryPickerListener {
    fun onSelectCountry(country: Country)
}

class CountryPicker private constructor(internal val listener: OnCountryPickerListener?) {
    var allCountries: List<Country> = Locale.getISOCountries().map {
        Country(Locale("", it).getDisplayCountry(Locale.ENGLISH), it, R.drawable.flag_auto)
    }
        private set

    class Builder {
        private var listener: OnCountryPickerListener? = null

        /** The stand-in needs no context: its dialog takes the fragment manager's. */
        fun with(context: Context): Builder = this

        fun listener(listener: OnCountryPickerListener): Builder {
            this.listener = listener
            return this
        }

        fun build() = CountryPicker(listener)
    }

    fun setCountries(countries: List<Country>) {
        allCountries = countries
    }

    fun getCountryByISO(code: String): Country? = allCountries.firstOrNull { it.code.equals(code, ignoreCase = true) }

    fun showDialog(fragmentManager: FragmentManager) {
        val dialog = CountryPickerDialog()
        dialog.picker = this
        dialog.show(fragmentManager, "CountryPicker")
    }
}

/** Lists the picker's countries in their order; a tap hands the country to the listener and closes. */
class CountryPickerDialog : DialogFragment() {
    internal var picker: CountryPicker? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val countries = picker?.allCountries ?: emptyList()
        return AlertDialog.Builder(requireContext())
                .setTitle("Select Country")
                .setItems(countries.map { it.name }.toTypedArray()) { _, which ->
                    picker?.listener?.onSelectCountry(countries[which])
                }
                .create()
    }
}
