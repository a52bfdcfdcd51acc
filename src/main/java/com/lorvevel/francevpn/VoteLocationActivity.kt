/*
 * Lets the user pick a country from a name-sorted picker and submit it once as a location vote.
 * The voted ISO code is stored under "location_voted" in the default shared preferences, and an
 * empty value means no vote yet. submitVote runs the API call on a background thread and saves the
 * code only on a 200 response. Its finally step posts a runnable to the UI thread, which
 * re-renders through updateVoteUi. updateVoteUi reads the stored vote to enable or lock the
 * buttons, so it needs countryPicker to be built first.
 */
package com.lorvevel.francevpn

import android.content.DialogInterface
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.mukesh.countrypicker.Country
import com.mukesh.countrypicker.CountryPicker
import com.mukesh.countrypicker.OnCountryPickerListener

import org.json.JSONObject

class VoteLocationActivity : AppCompatActivity() {
    val tag: String = VoteLocationActivity::class.java.simpleName

    /**
     * Built in onCreate before updateVoteUi runs; updateVoteUi and openCountrySelector dereference
     * it with !!.
     */
    private var countryPicker: CountryPicker? = null
    /**
     * Null until the user picks a country, or until updateVoteUi restores it from the stored vote.
     */
    private var selectedCountry: Country? = null

    private var analytics: FirebaseAnalytics? = null

    private fun updateVoteUi() {
        val votedLocation: String = getVotedLocation()
        if (votedLocation == "") {
            findViewById<TextView>(R.id.textView_currentLocation).setText("You are allowed to vote!")
            findViewById<Button>(R.id.submit_button).setEnabled(true)
        } else {
            // Restores the selection from the stored ISO code so the select button shows the
            // country already voted for.
            selectedCountry = countryPicker!!.getCountryByISO(votedLocation)

            findViewById<TextView>(R.id.textView_currentLocation).setText("You already voted, so you can't vote again!")
            findViewById<Button>(R.id.submit_button).setEnabled(false)

            findViewById<Button>(R.id.select_country_button).setBackground(
                AppCompatResources.getDrawable(this, R.drawable.button_red_bg)
            )
            findViewById<Button>(R.id.submit_button).setBackground(
                AppCompatResources.getDrawable(this, R.drawable.button_red_bg)
            )

            findViewById<Button>(R.id.select_country_button).setTextColor(ContextCompat.getColor(this, R.color.colorWhite))
            findViewById<Button>(R.id.submit_button).setTextColor(ContextCompat.getColor(this, R.color.colorWhite))
        }

        updateSelectButton()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Returns "" when no vote has been saved.
     */
    fun getVotedLocation(): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        return prefs.getString("location_voted", "")!!
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        setContentView(R.layout.choose_location);

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val ab = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)
        ab?.setDisplayShowHomeEnabled(true)

        analytics = FirebaseAnalytics.getInstance(this)

        if (countryPicker == null) {
            val builder = CountryPicker.Builder()

            builder.with(this)
            builder.listener(object: OnCountryPickerListener {
                override fun onSelectCountry(country: Country) {
                    setSelectedCountry(country)
                }
            })
            countryPicker = builder.build()

            // Replaces the picker's list with all of its countries sorted by name.
            countryPicker!!.setCountries(countryPicker!!.allCountries.sortedWith(LocationNameComparator()))
        }

        updateVoteUi()
    }

    fun openCountrySelector(view: View?) {
        analytics?.logEvent("vote_loc_country_chosen", Bundle())
        countryPicker!!.showDialog(supportFragmentManager)
    }

    fun setSelectedCountry(country: Country) {
        selectedCountry = country
        updateSelectButton()
    }

    fun updateSelectButton() {
        // With no selection, the flag icon is removed and the plain label is shown.
        if (selectedCountry == null) {
            findViewById<Button>(R.id.select_country_button).setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                null,
                null
            )
            findViewById<Button>(R.id.select_country_button).setText("Select Country")
        } else {
            findViewById<Button>(R.id.select_country_button).setCompoundDrawablesWithIntrinsicBounds(
                AppCompatResources.getDrawable(this, selectedCountry!!.flag),
                null,
                null,
                null
            )
            findViewById<Button>(R.id.select_country_button).setText("Select Country (" + selectedCountry!!.name + ")")
        }
    }

    // analytics, api call, informing the user about the result
    fun submitVote(view: View?) {
        // Without a country, only a dialog is shown and no request is sent.
        if (selectedCountry == null) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Choose Country First")
            builder.setMessage("Please select a Country first using the button above!")
            val dialog = builder.create()
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", DismissClickListener)
            dialog.show()
            return
        }

        analytics?.logEvent("vote_loc_country_submit", Bundle())

        val countryCode = selectedCountry!!.code

        // Disabled before the thread starts so that a request in flight cannot be submitted again.
        // After the request, updateVoteUi enables it again only if no vote was stored.
        findViewById<Button>(R.id.submit_button).setEnabled(false)

        // Written on the background thread and read only by voteResultRunnable, which is posted
        // after the write.
        var voteSaved = false

        val voteResultRunnable = object: Runnable {
            override fun run() {
                updateVoteUi()
                Snackbar.make(
                    findViewById<DrawerLayout>(R.id.drawer_layout),
                    if (voteSaved) "Thanks for your vote!" else "Sorry, there was an error!",
                    Snackbar.LENGTH_SHORT
                ).show()
            }
        }

        val voteThread = Thread(object: Runnable {
            override fun run() {
            try {
                val callParameters = JSONObject()
                callParameters.put("country", countryCode)
                callParameters.put("reseller", "2") // Hardcoded reseller id

                // A null response fails the !! and is caught below like any other failure.
                val callResponse = APIClient.callApi(this@VoteLocationActivity, "user", "votelocation", callParameters)!!
                // Any status other than 200 skips both the save and the success flag.
                if (callResponse.code != 200) throw Exception("API Error, vote not saved!")

                saveVotedLocation(countryCode)
                voteSaved = true
            } catch (e: Exception) {
                Log.e(tag, e.toString())
            } finally {
                // Runs on success and on failure, so the UI is always refreshed and a snackbar is
                // shown.
                runOnUiThread(voteResultRunnable)
            }
            }
        })
        voteThread.start()
    }

    fun saveVotedLocation(locationCode: String) {
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = settings.edit()
        editor.putString("location_voted", locationCode)
        // commit writes synchronously; here it runs on the background thread.
        editor.commit()
    }

    /**
     * One shared listener that only dismisses the dialog it is attached to.
     */
    private object DismissClickListener: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Orders countries by name.
     */
    private class LocationNameComparator: Comparator<Country> {
        /**
         * compareValues orders a null name before any non-null one.
         */
        override fun compare(lhs: Country, rhs: Country): Int {
            return compareValues(lhs.name, rhs.name)
        }
    }
}
