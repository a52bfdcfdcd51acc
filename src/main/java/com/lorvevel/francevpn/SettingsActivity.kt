/*
 * Hosts the app's preference screen inside a plain PreferenceActivity while still showing an
 * AppCompat toolbar, by forwarding content, menu and lifecycle calls to one lazily created
 * AppCompatDelegate. The split-tunnel preference drives the main flow: choosing any mode other
 * than "all" opens AppSelectorActivity, and an OK result refreshes the mode summary and shows a
 * snackbar. Summaries count the app set stored under "split_tunnel_apps" in the default shared
 * preferences. Tapping the version preference quickly enough opens DebugActivity. Below Android
 * 5.0 the tunnel preference is disabled and only shows a notice.
 */
package com.lorvevel.francevpn

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceManager
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics

class SettingsActivity : PreferenceActivity() {

    /**
     * Stays null until the first getDelegate call, which creates the instance that every later
     * call reuses.
     */
    private var delegate: AppCompatDelegate? = null

    private lateinit var tunnelPreference: ListPreference
    /**
     * Holds the newest tap at index 0 and never more than tapThreshold entries.
     */
    private val tapTimestamps: MutableList<Long> = ArrayList()

    private val tapThreshold = 5
    private val tapWindowMillis: Long = 3500

    override fun addContentView(view: View, params: ViewGroup.LayoutParams) {
        getDelegate().addContentView(view, params)
    }

    override fun getMenuInflater(): MenuInflater {
        return getDelegate().menuInflater
    }

    override fun invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu()
    }

    /**
     * The request code is not checked; the only launch shown uses code 0, from the tunnel mode
     * listener.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            updateTunnelSummary()
            val snack = Snackbar.make(
                findViewById<LinearLayout>(R.id.settings_layout),
                "Saved! Will be applied for next connection!",
                Snackbar.LENGTH_LONG
            )
            snack.show()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        getDelegate().onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The delegate's view factory and onCreate must run before super.onCreate so that
        // AppCompat can take over view inflation.
        getDelegate().installViewFactory()
        getDelegate().onCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        val ab = getSupportActionBar()
        ab?.setDisplayHomeAsUpEnabled(true)
        ab?.setDisplayShowHomeEnabled(true)

        addPreferencesFromResource(R.xml.pref_general)

        FirebaseAnalytics.getInstance(this)

        // Debug Screen: opened after tapThreshold taps on the version within tapWindowMillis
        val versionPref = findPreference("app_version")
        versionPref.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference?): Boolean {
                // Example: taps at 0, 800, 1600, 2400 and 3200 ms give the list [3200 … 0]; 3200 −
                // 0 < 3500, so the debug screen opens. A sixth tap drops the oldest entry, so each
                // further quick tap opens it again.
                tapTimestamps.add(0, System.currentTimeMillis())
                if (tapTimestamps.size > tapThreshold) tapTimestamps.removeAt(tapTimestamps.size - 1)

                if (tapTimestamps.size == tapThreshold && tapTimestamps.get(0) - tapTimestamps.get(tapTimestamps.size - 1) < tapWindowMillis) {
                    val i = Intent(this@SettingsActivity, DebugActivity::class.java)
                    startActivity(i)
                }
                return true
            }
        }

        // The cast throws if the key is missing or is not a ListPreference.
        tunnelPreference = findPreference("split_tunnel_mode") as ListPreference
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) tunnelPreference.setOnPreferenceChangeListener(object: Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(pref: Preference?, value: Any?): Boolean {
                // While the listener runs, the preference still holds the previous value, because
                // the new one is stored only after true is returned.
                val oldValue = tunnelPreference.value
                if (value != "all") {
                    val intent = Intent(this@SettingsActivity, AppSelectorActivity::class.java)
                    // The "clear" extra is sent only when the mode actually changes; reopening the
                    // same mode keeps the earlier app choice.
                    if (oldValue != value) intent.putExtra("clear", true)
                    startActivityForResult(intent, 0)
                }
                // The new value is passed explicitly because tunnelPreference.value still holds
                // the old one at this point.
                updateTunnelSummary(value as String)
                return true
            }
        })
        else tunnelPreference.setEnabled(false)
        updateTunnelSummary()
    }

    override fun onDestroy() {
        super.onDestroy()
        getDelegate().onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar's up arrow arrives as android.R.id.home and behaves like the back button.
        if (item != null && item.getItemId() == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        getDelegate().onPostCreate(savedInstanceState)
    }

    override fun onPostResume() {
        super.onPostResume()
        getDelegate().onPostResume()
    }

    override fun onStop() {
        super.onStop()
        getDelegate().onStop()
    }

    override fun onTitleChanged(title: CharSequence, color: Int) {
        super.onTitleChanged(title, color)
        getDelegate().setTitle(title)
    }

    private fun getDelegate(): AppCompatDelegate {
        if (delegate == null) delegate = AppCompatDelegate.create(this, null)
        return delegate!!
    }

    fun getSupportActionBar(): ActionBar? {
        return getDelegate().supportActionBar
    }

    override fun setContentView(layoutResID: Int) {
        getDelegate().setContentView(layoutResID)
    }

    override fun setContentView(view: View) {
        getDelegate().setContentView(view)
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        getDelegate().setContentView(view, params)
    }

    /**
     * The default argument is read when the method is called, so tunnelPreference must already be
     * set or the lateinit access throws. Example: mode "exclude" with 3 stored apps gives
     * "Tunneling all but 3 App(s)".
     */
    fun updateTunnelSummary(value: String = tunnelPreference.value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            // A missing app set counts as 0.
            val size: Int = prefs.getStringSet("split_tunnel_apps", setOf())!!.size
            when (value) {
                "exclude" -> tunnelPreference.setSummary("Tunneling all but " + size + " App(s)")
                "include" -> tunnelPreference.setSummary("Currently tunneling " + size + " App(s)")
                else -> tunnelPreference.setSummary("Currently tunneling all Apps")
            }
        } else {
            tunnelPreference.setSummary("Sorry, only for Android 5.0+")
        }
    }

    /**
     * Must follow setContentView, since the toolbar is looked up in the inflated layout.
     */
    fun setupToolbar(toolbar: Toolbar) {
        getDelegate().setSupportActionBar(toolbar)
    }
}
