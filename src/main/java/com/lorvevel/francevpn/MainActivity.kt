/*
 * The main screen of a VPN client: it shows the chosen country, starts and stops the OpenVPN
 * service, mirrors that service's state and traffic counters in the UI, and hosts the ad, rating
 * and feedback dialogs. A connect tap goes from connect() through VpnService.prepare to
 * onActivityResult, which starts the service with the saved country and leaves a pendingCallback
 * that registers state and update listeners. Those listeners call updateStatusUi, which switches
 * to the UI thread and dispatches to showConnected, showDisconnected or showConnecting. Those
 * methods use animateConnected and animateDisconnected, which flip connectedUi so each visual
 * transition runs once per state change. The resumed flag blocks UI updates while paused, and the
 * companion instance exposes the current activity to other code.
 */
package com.lorvevel.francevpn

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.TransitionDrawable
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.lorvevel.francevpn.openvpn.AndroidOpenvpnService
import com.lorvevel.francevpn.openvpn.AndroidOpenvpnService.ConnectionState

import kotlinx.android.synthetic.main.activity_main.*

import kotlin.concurrent.thread
import kotlin.math.ceil

/**
 * Acts as the drawer's item listener, so menu taps arrive in onNavigationItemSelected. Layout
 * views are reached through synthetic properties from activity_main, so every method that touches
 * them needs setContentView to have run first; onCreate skips that call when the intro screen is
 * still pending.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Replaced with a new adapter on every setupCountryList call.
     */
    private var countryAdapter: CountryAdapter? = null
    /**
     * Whether the connected visuals are applied. animateConnected acts only while this is false
     * and animateDisconnected only while it is true, so TransitionDrawable start and reverse calls
     * stay paired even when the service reports the same state several times.
     */
    private var connectedUi = false
    /**
     * True from the end of onCreate or onResume until onPause. updateStatusUi returns early while
     * it is false, and it is passed on as the animate flag.
     */
    private var resumed = false
    /**
     * initialize starts a loader thread only while this is false. It is set to true by the
     * onLoaded callback and can be set from outside through setLoadingLocations.
     */
    private var loadingLocations = false
    /**
     * Makes sure RateManager.maybeShowRateDialog runs at most once per activity instance, on the
     * first showConnected call.
     */
    private var connectionLogged = false
    /**
     * Prevents stacked disconnect dialogs. It is set after show and cleared by the dialog's
     * dismiss listener.
     */
    private var disconnectDialogShown = false
    private var analytics: FirebaseAnalytics? = null
    /**
     * Starts with the single entry "auto", so the adapter has something to show before the
     * locations load. It is replaced from the loader thread.
     */
    var countryCodes: List<String> = listOf("auto")
    /**
     * Created during construction on the main thread, so postDelayed tasks run on the main looper
     * and may touch views.
     */
    private val handler = Handler()
    private var adManager = AdManager()
    val tag = MainActivity::class.java.simpleName

    /**
     * Draws the list at once from the current countryCodes. A background thread then loads the
     * locations, redraws the list on the UI thread and runs API registration.
     */
    private fun initialize()
    {
        setupCountryList()

        RateManager.recordFirstLaunch(this)

        if (!loadingLocations)
        {
            // Runs off the main thread so loading and registration do not block the UI. Any
            // exception is logged, and the list keeps whatever it last showed.
            thread {
                try
                {
                    // Sets loadingLocations, then posts setupCountryList to the UI thread, because
                    // views may only be changed from the main thread.
                    val onLoaded = fun() {
                        loadingLocations = true
                        runOnUiThread {
                            try
                            {
                                setupCountryList()
                            }
                            catch (ex: Exception)
                            {
                                Log.e(tag, "Error displaying location list:" + ex.toString())
                            }
                        }
                    }

                    // getLocations also receives the callback, so the list can be redrawn from
                    // inside the loader as well as by the direct call after it.
                    LocationStore.getLocations(this, onLoaded).let{
                        // Written on the worker thread and read by setupCountryList once onLoaded
                        // has posted to the UI thread.
                        countryCodes = it.toList()
                    }

                    onLoaded()

                    // Runs only after the list has been posted for redraw; if getLocations throws,
                    // registration is skipped for this launch.
                    RegistrationManager.registerApiIfNeeded(this)
                }
                catch (ex: Exception)
                {
                    Log.e(tag, "Error loading location list: " +  ex.toString())
                }
            }
        }

    }

    /**
     * Disconnects on a fresh thread. If no service instance exists, the !! throws and the empty
     * catch swallows it, so calling this without a running service does nothing.
     */
    private fun stopVpnService()
    {
        Thread(Runnable {
            try { AndroidOpenvpnService.instance!!.disconnect() } catch (e: Exception) {} })
          .start()
    }

    /**
     * Reads the last saved country and shows it through showCountry, which saves it again. It then
     * builds a new adapter over countryCodes with that country preselected. Picking a row persists
     * the choice through showCountry and slides the selector out.
     */
    private fun setupCountryList()
    {
        val userCountry = LocationStore.getLastLocation(this)
        showCountry(userCountry)

        //Setup adapter for locations list
        countryAdapter = CountryAdapter(countryCodes, userCountry, this)
        countryAdapter!!.setOnCountrySelected {
            countryCode ->
                // Update user settings
                showCountry(countryCode)

                // Close country view
                hideServerView(null)
        }

        //Populate locations list with adapter
        recyclerView_country.adapter = countryAdapter

        recyclerView_country.adapter!!.notifyDataSetChanged()
    }

    /**
     * A tap anywhere on the overlay except ratingText marks the app rated and opens the store
     * page. A null view or a tap on ratingText itself does nothing.
     */
    fun clickRatingOverlay(view: View?)
    {
        if (view == null) return
        if (view.id == R.id.ratingText) return

        RateManager.markRated(this)
        RateManager.openStorePage(this)
    }

    /**
     * Click handler for the main switch. Connected or Disconnecting opens the disconnect dialog.
     * Connecting cancels the attempt. Any other case, including no service at all or Disconnected,
     * starts a new connection.
     */
    fun connect(view: View?)
    {

        val service = AndroidOpenvpnService.instance
        if (service != null)
        {
            if (service.getState() == ConnectionState.Connected)
            {
                showDisconnectDialog()
                return
            }

            if (service.getState() == ConnectionState.Disconnecting)
            {
                showDisconnectDialog()
                return;
            }
        }

        if (AndroidOpenvpnService.instance != null && AndroidOpenvpnService.instance?.getState() == ConnectionState.Connecting)
        {
            try {
                // Flagged before disconnect so the cancel counts as user-initiated;
                // showDisconnected reads this flag.
                AndroidOpenvpnService.setUserDisconnected(true)
                AndroidOpenvpnService.instance?.disconnect()
            } catch (ex: Exception) {
                Log.e(tag, "Error while trying to disconnect: " + ex.toString())
            }
        }
        else
        {
            analytics?.logEvent("start_connecting", Bundle())

            showConnecting(true)

            // prepare returns an Intent when the user must still grant VPN consent and null when
            // consent already exists. Request code 1 matches the check in onActivityResult.
            // Calling onActivityResult directly with RESULT_OK lets both paths share the same
            // start logic.
            val intent = VpnService.prepare(applicationContext)
            if(intent!=null) {
                startActivityForResult(intent, 1)
            } else {
                onActivityResult(1, RESULT_OK, null)
            }
        }
    }

    /**
     * Only delegates to showDisconnecting, which disables the switch and also stops the service.
     */
    fun disconnect(view: View?)
    {
        showDisconnecting(true)
    }

    /**
     * Saves the never-rate choice, then slides the overlay out. GONE is applied only at the end of
     * the animation so the overlay stays visible while it moves.
     */
    fun dismissRateOverlay(view: View?) {
        RateManager.setRateNever(this)

        val anim : Animation = AnimationUtils.loadAnimation(this, R.anim.service_in_right)

        anim.setAnimationListener(object : Animation.AnimationListener
        {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationRepeat(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                rating_overlay.visibility = View.GONE
            }
        })

        rating_overlay.startAnimation(anim)
    }

    /**
     * Lets outside code set the flag that initialize checks before it starts a loader thread.
     */
    fun setLoadingLocations(loading: Boolean)
    {
        loadingLocations = loading
    }

    /**
     * With animate set and connected visuals not yet shown, it runs 700 ms drawable transitions
     * and fades in the protected text and the disconnect button. Without animate it jumps to the
     * end state using 0 ms transitions. When connectedUi is already true, both branches are
     * skipped.
     */
    fun animateConnected(animate: Boolean) {

        if (animate && !connectedUi)
        {
            connectedUi = true

            // Start connected transitions
            val transitionImageView = imageView_conn.drawable as TransitionDrawable
            // 700 ms matches the reverseTransition duration in animateDisconnected, so both
            // directions take the same time.
            transitionImageView.startTransition(700)
            val drawable = button_switch.background as TransitionDrawable
            drawable.startTransition(700)

            //protected text animation
            val anim1 : Animation = AnimationUtils.loadAnimation(this, R.anim.text_in)
            textView_protected.startAnimation(anim1)
            textView_protected.visibility = View.VISIBLE

            //disconnect button animation
            val anim : Animation = AnimationUtils.loadAnimation(this, R.anim.alpha_in)
            button_disconnect.startAnimation(anim)
            button_disconnect.visibility = View.VISIBLE

        }
        else
        if (!connectedUi)
        {
            connectedUi = true
            val transitionImageView = imageView_conn.drawable as TransitionDrawable
            transitionImageView.startTransition(0)
            val drawable = button_switch.background as TransitionDrawable
            drawable.startTransition(0)
            textView_protected.visibility = View.VISIBLE
            button_disconnect.visibility = View.VISIBLE
        }
    }

    /**
     * Slides the main scroll view in and the country selector out. The selector becomes INVISIBLE
     * only at the end of its animation so it stays visible while sliding away.
     */
    fun hideServerView(view: View?) {

        val anim  : Animation = AnimationUtils.loadAnimation(this, R.anim.service_out_left)
        val anim2 : Animation = AnimationUtils.loadAnimation(this, R.anim.service_out_right)

        anim2.setAnimationListener(object : Animation.AnimationListener
        {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationRepeat(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                view_countrySelector.visibility = View.INVISIBLE
            }
        })

        scrollView_main.startAnimation(anim)
        view_countrySelector.startAnimation(anim2)
        // Made visible at once so the incoming slide is seen.
        scrollView_main.visibility = View.VISIBLE
    }

    fun menuButtonClick(view: View?) {
        drawer_layout.openDrawer(GravityCompat.START)
    }

    /**
     * Routes both state and traffic updates to updateStatusUi. When the service instance does not
     * exist yet this does nothing, which is why onActivityResult defers it into pendingCallback.
     */
    fun registerServiceCallbacks() {
        AndroidOpenvpnService.instance?.setStateListener(object : AndroidOpenvpnService.StateListener {
            override fun onStateChanged() = updateStatusUi()
        })
        AndroidOpenvpnService.instance?.setUpdateListener(object : AndroidOpenvpnService.UpdateListener {
            override fun onUpdate() = updateStatusUi()
        })
    }

    /**
     * The disconnect confirmation. Its content is a layout that adManager fills with a native ad.
     * Yes shows the disconnect interstitial, marks the disconnect as user-initiated and calls
     * disconnect, which stops the service. No only dismisses. Every dismissal clears
     * disconnectDialogShown.
     */
    fun showDisconnectDialog()
    {
        if (disconnectDialogShown) return

        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle(R.string.disconnect_dialog_creativity_title)


        val layout = LinearLayout(this)
        layout.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        // The layout is handed to precacheNativeAd before the dialog is shown, so the ad can be
        // placed inside it.
        adManager.precacheNativeAd(layout, this, this)

        alertDialog.setView(layout)
        alertDialog.setPositiveButton("Yes")
        { _, _ ->

            adManager.showInterstitial(
                "disconnect_interstitial",
                this,
                this,
                true)

            AndroidOpenvpnService.setUserDisconnected(true)
            disconnect(null)
        }
        alertDialog.setNegativeButton("No")
        { dialog, _ ->
            dialog?.dismiss()
        }
        alertDialog.setOnDismissListener { dialog ->
            disconnectDialogShown = false
        }
        alertDialog.create().show()

        // Set on the same UI-thread call as show, so a second connect tap or disconnect intent
        // finds the guard already set.
        disconnectDialogShown = true
    }

    /**
     * Handles only request code 1 with RESULT_OK. It starts the service with CONNECT_VPN_ACTION
     * and the last saved country. It stores a callback in the companion, reachable from outside
     * this class, which registers the listeners and refreshes the UI when onServiceStarted is
     * invoked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == 1 && resultCode == RESULT_OK)
        {
            adManager.showInterstitial(
                "connect_interstitial",
                this,
                this,
                false)

            val intent = Intent(this, AndroidOpenvpnService::class.java)
            intent.putExtra("country", LocationStore.getLastLocation(this))
            intent.action = "CONNECT_VPN_ACTION"
            pendingCallback = object : ServiceCallback {
                override fun onServiceStarted() {
                    registerServiceCallbacks()
                    updateStatusUi()
                }
            }
            startService(intent)

        }
    }

    /**
     * Single-method hook used through pendingCallback to tell this activity that the service is
     * running.
     */
    interface ServiceCallback {
        fun onServiceStarted()
    }

    /**
     * Returns early while paused or when no service exists. The work is posted with runOnUiThread
     * because the listeners that call this may fire off the main thread. Traffic figures are
     * refreshed only once bytesOut is non-zero. Any exception, such as a null server or country
     * hitting !!, drops that single update without any visible effect.
     */
    fun updateStatusUi()
    {
        if (!resumed) return
        if (AndroidOpenvpnService.instance == null) return

        runOnUiThread(Runnable {
            try
            {
                if (AndroidOpenvpnService.instance != null)
                {
                    // Update the connection statistics
                    if (AndroidOpenvpnService.instance!!.getBytesOut() != 0L)
                    {
                        // splitSizeParts returns a pair; first fills the value view and second
                        // fills the unit view.
                        val textUp = DataSizeFormatter.splitSizeParts(AndroidOpenvpnService.instance!!.getBytesOut(), false)
                        val textDown = DataSizeFormatter.splitSizeParts(AndroidOpenvpnService.instance!!.getBytesIn(), false)

                        textView_uploadUnit.text = textUp.second
                        textView_uploadValue.text = textUp.first
                        textView_downloadUnit.text = textDown.second
                        textView_downloadValue.text = textDown.first

                        // The country code is lowercased before it is used as a key into the
                        // country-name map.
                        textView_currentLocation.text =
                        CountryData.instance.getCountryNames()[AndroidOpenvpnService.instance!!.getServer()!!.getCountry()!!.toLowerCase()] +
                            ", " + AndroidOpenvpnService.instance!!.getServer()!!.getCityName();
                    }

                    // Disconnecting and any other state fall through to else, so the label set by
                    // showDisconnecting stays in place.
                    when (AndroidOpenvpnService.instance?.getState())
                    {
                        ConnectionState.Disconnected -> showDisconnected(resumed)
                        ConnectionState.Connected -> showConnected(resumed)
                        ConnectionState.Connecting -> showConnecting(resumed)
                        else -> {}
                    }
                }
            }
            catch (ex: Exception)
            {
                return@Runnable;
            }

        })
    }

    /**
     * Back closes the drawer first, then the country selector, and only then uses the default
     * behaviour.
     */
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START))
        {
            drawer_layout.closeDrawer(GravityCompat.START)
            return
        }

        if (view_countrySelector.visibility == View.VISIBLE)
            return hideServerView(null)
        super.onBackPressed()
    }

    /**
     * The stop runs on its own thread, so finish() does not wait for the disconnect to complete.
     */
    fun quitButtonClick(view: View?) {

        stopVpnService()

        finish()
    }

    /**
     * Builds a dialog with an optional e-mail field and a five-line message field. Send shows a
     * non-cancelable progress dialog. A non-blank message is sent on a worker thread, and the
     * result is reported as a snackbar. A blank message closes the progress dialog at once.
     */
    fun showFeedbackDialog()
    {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle(R.string.feedback_dialog_title)

        // Create a linear layout programatically
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL

        // Add an email address field
        val editText = EditText(this)
        editText.hint = "E-Mail in case you wish a response"
        editText.imeOptions = EditorInfo.IME_ACTION_NEXT
        layout.addView(editText)

        // Add a feedback message field
        val feedBackMessageEditText = EditText(this)
        feedBackMessageEditText.setHint(R.string.feedback_dialog_prompt_hint)
        feedBackMessageEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        feedBackMessageEditText.setSingleLine(false)
        feedBackMessageEditText.setLines(5)
        feedBackMessageEditText.maxLines = 5
        feedBackMessageEditText.gravity = Gravity.LEFT or Gravity.TOP
        feedBackMessageEditText.imeOptions = EditorInfo.IME_ACTION_SEND
        layout.addView(feedBackMessageEditText)

        alertDialog.setView(layout)

        alertDialog.setPositiveButton("Send") { dialog, which ->

            val progressDialog = ProgressDialog(this)
            // Setting Title
            progressDialog.setTitle("Collecting Infos")
            // Setting Message
            progressDialog.setMessage("Please wait while the App collects Infos and sends your request...")
            progressDialog.setCancelable(false)
            progressDialog.show()

            val message = feedBackMessageEditText.text.toString().trim()
            if (message != "")
            {
                val bundle = Bundle()
                // Only the message length is logged, not its text.
                bundle.putInt("length", message.length)
                analytics?.logEvent("feedback_dialog_sent", bundle)

                thread {
                    // A failed call counts as an unsent feedback.
                    val success = try {
                        APIClient.sendFeedback(
                            applicationContext,
                            message,
                            editText.text.toString().trim()
                        )
                    }
                    catch (ex: Exception)
                    {
                        false
                    }

                    runOnUiThread(Runnable {
                        progressDialog.dismiss()
                    })

                    // showSnackbar posts to the UI thread itself, so it can be called from this
                    // worker thread.
                    if (success)
                        showSnackbar("Thanks for your Feedback!")
                    else
                        showSnackbar("Sorry, there was an error submitting your Feedback!")
                }
            }
            else
            {
                // Nothing to send, so nothing to wait for
                progressDialog.dismiss()
            }
        }

        alertDialog.setNegativeButton("Cancel")
        { dialog, _ ->
            dialog?.dismiss()
        }
        alertDialog.create().show()
    }

    /**
     * If the app is not yet rated, it asks first. Agreeing records the rating, opens
     * VoteLocationActivity without a transition and then the store page. Declining only logs the
     * choice. If the app is already rated, the vote screen opens directly.
     */
    fun showRatingDialog()
    {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        if (!RateManager.isRatedAlready(pref)) {

            AlertDialog.Builder(this)
                .setTitle(R.string.rating_window_title)
                .setMessage(R.string.rating_motivation)
                .setPositiveButton("Ok, I'll Rate") {dialog, _ ->
                    dialog.dismiss()

                    analytics?.logEvent("vote_loc_rated", Bundle())

                    // Track that we rated for future reference
                    val edit = pref.edit()
                    RateManager.setRatedAlready(edit)

                    // Open location voting activity after they say they will rate
                    val intent = Intent(this, VoteLocationActivity::class.java)
                    // Open it without a transition animation
                    intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                    startActivity(intent)

                    // Open rating page
                    RateManager.openStorePage(this)

                }
                .setNegativeButton("No, thanks!") {dialog, _ ->
                    // User clicked that they don't want to rate
                    analytics?.logEvent("vote_loc_dont_rate", Bundle())

                    dialog.dismiss()
                }
                .create()
                .show()
        } else {
            // User already rated
            // Open location voting activity
            startActivity(Intent(this, VoteLocationActivity::class.java))
        }
    }

    /**
     * The mirror of hideServerView: the selector slides in and becomes visible at once, while the
     * main view slides out and is hidden at the end of its animation.
     */
    fun showServerView(view: View?) {

        val anim  : Animation = AnimationUtils.loadAnimation(this, R.anim.service_in_left)
        val anim2 : Animation = AnimationUtils.loadAnimation(this, R.anim.service_in_right)

        anim2.setAnimationListener(object : Animation.AnimationListener
        {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationRepeat(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                scrollView_main.visibility = View.INVISIBLE
            }
        })

        scrollView_main.startAnimation(anim2)
        view_countrySelector.startAnimation(anim)
        view_countrySelector.visibility = View.VISIBLE
    }

    /**
     * Sets the switch label and hides the location link, so the country cannot be changed during a
     * connection attempt.
     */
    fun showConnecting(animate: Boolean) {

        button_switch.text = "Connecting..."
        textView_currentLocation2.visibility = View.INVISIBLE
    }

    /**
     * Re-enables the switch, shows the location link and hides the traffic views. When connected
     * visuals are still shown, the disconnect was user-initiated and an ad is pending, it
     * schedules the disconnect interstitial 2 s later. It then reverses the connected visuals.
     */
    fun showDisconnected(animate: Boolean) {

        button_switch.isEnabled = true

        textView_currentLocation2.visibility = View.VISIBLE

        val statisticsViews = arrayOf(
            textView_downloadHeader,
            textView_downloadUnit,
            textView_downloadValue,
            textView_uploadHeader,
            textView_uploadUnit,
            textView_uploadValue,
            view_downContainer,
            view_upContainer
        )
        for (item in statisticsViews) {
            // Visibility is set only when it differs from the target value.
            if (item.visibility != View.INVISIBLE)
                item.visibility = View.INVISIBLE
        }

        if (connectedUi && animate &&
            (AndroidOpenvpnService.isUserDisconnected() && AndroidOpenvpnService.isDisconnectAdPending())
            ) {

            // Both flags are cleared before posting, so a repeated Disconnected callback cannot
            // schedule a second interstitial.
            AndroidOpenvpnService.setUserDisconnected(false)
            AndroidOpenvpnService.setDisconnectAdPending(false)

            handler.postDelayed({
                adManager.showInterstitial(
                    "disconnect_interstitial",
                    this,
                    this, true)

            }, 2000)
        }

        // Must come after the ad check, because it clears connectedUi, which that check reads.
        animateDisconnected(animate)

        button_switch.text = "Connect VPN"
    }

    /**
     * The switch stays disabled until showDisconnected or showConnected enables it again, so taps
     * are ignored while the stop is in progress.
     */
    fun showDisconnecting(animate: Boolean) {
        button_switch.isEnabled = false

        button_switch.text = "Disconnecting"

        stopVpnService()
    }

    /**
     * The reverse of animateConnected. Animated, it reverses the drawables over 700 ms and fades
     * out the text and button, hiding them when each fade ends. Otherwise it reverses instantly
     * and hides them. When connectedUi is already false, nothing happens.
     */
    fun animateDisconnected(animate: Boolean) {

        if (animate && connectedUi)
        {
            connectedUi = false
            // Reverse connected transitions
            val transitionImageView = imageView_conn.drawable as TransitionDrawable
            transitionImageView.reverseTransition(700)
            val drawable = button_switch.background as TransitionDrawable
            drawable.reverseTransition(700)

            //protected text animation
            val anim1 : Animation = AnimationUtils.loadAnimation(this, R.anim.text_out)

            anim1.setAnimationListener(object : Animation.AnimationListener
            {
                override fun onAnimationStart(animation: Animation?) {}

                override fun onAnimationRepeat(animation: Animation?) {}

                override fun onAnimationEnd(animation: Animation?) {
                    textView_protected.visibility = View.INVISIBLE
                }
            })
            textView_protected.startAnimation(anim1)

            //disconnect button animation
            val anim : Animation = AnimationUtils.loadAnimation(this, R.anim.alpha_out)
            anim.setAnimationListener(object : Animation.AnimationListener
            {
                override fun onAnimationStart(animation: Animation?) {}

                override fun onAnimationRepeat(animation: Animation?) {}

                override fun onAnimationEnd(animation: Animation?) {
                    button_disconnect.visibility = View.INVISIBLE
                }
            })

            button_disconnect.startAnimation(anim)
        }
        else
        if (connectedUi)
        {
            connectedUi = false
            val transitionImageView = imageView_conn.drawable as TransitionDrawable
            transitionImageView.reverseTransition(0)
            val drawable = button_switch.background as TransitionDrawable
            drawable.reverseTransition(0)
            button_disconnect.visibility = View.INVISIBLE
            textView_protected.visibility = View.INVISIBLE
        }
    }

    /**
     * Saves the code as the last location, sets the label, then renders the country's flag
     * drawable into a bitmap and shows it as a square at the end of the label. The flag must
     * report a positive intrinsic width and height, because Bitmap.createBitmap rejects zero or
     * negative sizes.
     */
    fun showCountry(countryCode: String)
    {
        LocationStore.saveLastLocation(this, countryCode)

        textView_currentLocation.text = "Current Location: " +
            CountryData.instance.getCountryNames()[countryCode];

        val drawable = CountryData.instance.loadFlag(this, countryCode)

        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitmap)

        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        drawable.draw(canvas)

        val newSize = textView_currentLocation.lineHeight
        // The flag is scaled to one text line in both directions; for example, a 48 px line height
        // gives a 48×48 flag whatever its original aspect ratio.
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, newSize, newSize, true)
        val d = BitmapDrawable(resources, scaledBitmap)

        textView_currentLocation.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null)
    }

    /**
     * Publishes instance first, reacts to a disconnect extra, and sends first-time users to the
     * intro. Everyone else gets the full UI, ads, service callbacks, an initial status refresh and
     * the location loader.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        instance = this@MainActivity

        disconnectDialogShown = false

        if (intent.hasExtra("disconnect"))
        {
            showDisconnectDialog()
        }

        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val skippedIntro = pref.getBoolean("skipped_intro", false)

        // If we still need to go through setup
        if (!skippedIntro)
        {
            val intent = Intent(this@MainActivity, IntroActivity::class.java)
            // finish and return keep the code below, which needs the main layout, from running.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME
            startActivity(intent)
            finish()
            return
        }
        else
        {
            // Setup normal UI
            if (resources.getBoolean(R.bool.force_portrait_orientation))
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            setContentView(R.layout.activity_main)

            // Setup the recycler view
            recyclerView_country.layoutManager = LinearLayoutManager(this)

            // Setup button listeners here
            (findViewById<Button>(R.id.button_switch)).setOnClickListener(View.OnClickListener {
                connect(it)
            })
            (findViewById<AppCompatTextView>(R.id.textView_currentLocation2)).setOnClickListener (View.OnClickListener {
                showServerView(it)
            })
            (findViewById<AppCompatTextView>(R.id.textView_server)).setOnClickListener (View.OnClickListener {
                hideServerView(it)
            })

            analytics = FirebaseAnalytics.getInstance(this)

            adManager.analytics = analytics

            // Forwards to handleAdLayoutChange only when the top edge of the ad view has actually
            // moved.
            adView.addOnLayoutChangeListener { _, _, top, _, _, _, oldTop, _, _ ->
                if (Math.abs(top - oldTop) > 0) {
                    handleAdLayoutChange()
                }
            }

            val connected = AndroidOpenvpnService.instance?.getState() == ConnectionState.Connected;
            // The open-chance interstitial appears only on a fresh launch: not when the activity
            // was opened by a disconnect intent and not when it is recreated from saved state,
            // such as after a rotation.
            if (!intent.hasExtra("disconnect") && savedInstanceState == null)
            {
                adManager.showOpenChanceInterstitial(this, this, connected)
            }

            adManager.showBanner(this, this, adView, connected)

            nvView.setNavigationItemSelectedListener(this)

            setSupportActionBar(toolbar)

            // Make it so resume updates the status UI
            resumed = true

            // Try to register callbacks for state and stats updates.
            registerServiceCallbacks()

            updateStatusUi()

            try {
                // Errors from initialize are swallowed so that creating the activity still
                // completes.
                initialize()
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Clears both service listeners so the service stops calling into this destroyed activity.
     * instance is cleared only if it still points here, because a newer MainActivity may already
     * have replaced it in onCreate.
     */
    override fun onDestroy() {
        adManager.destroyAds(this)
        super.onDestroy()
        pendingCallback = null
        AndroidOpenvpnService.instance?.setUpdateListener(null)
        AndroidOpenvpnService.instance?.setStateListener(null)
        if (instance === this) instance = null
    }

    /**
     * setIntent makes the hasExtra("disconnect") check in onResume see this new intent rather than
     * the one that first launched the activity.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent != null && intent.hasExtra("disconnect"))
        {
            showDisconnectDialog()
        }

        setIntent(intent)
    }

    /**
     * Stops updateStatusUi from touching the UI until onResume sets the flag again.
     */
    override fun onPause() {
        resumed = false

        super.onPause()
    }

    /**
     * Every item closes the drawer. Returning false tells NavigationView not to mark the item as
     * selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean
    {
        when(item.itemId) {
            R.id.nav_rate_app -> {
                analytics?.logEvent("nav_rate_clicked", Bundle())

                RateManager.openStorePage(this@MainActivity)

                RateManager.markRated(this@MainActivity)
            }
            R.id.nav_vote_new_loc -> {
                analytics?.logEvent("nav_vote_new_loc_clicked", Bundle())
                showRatingDialog()
            }
            R.id.nav_feedback -> {

                analytics?.logEvent("feedback_dialog_open", Bundle())

                showFeedbackDialog()
            }
            R.id.nav_kill_switch -> {
                val intent = Intent(this, KillSwitchActivity::class.java)
                startActivity(intent)
            }
            R.id.nav_privacy -> {
                val browserIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(
                        "https://policy.example/privacy-policy.html"
                    )
                )
                startActivity(browserIntent)
            }
            R.id.nav_settings -> {

                val intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
            }
            R.id.nav_about -> {

                val intent = Intent(this, LicenseActivity::class.java)
                startActivity(intent)
            }
        }

        drawer_layout.closeDrawer(GravityCompat.START)

        return false
    }

    /**
     * Refreshes status for a service that is already running. Unless the activity was opened for a
     * disconnect, it may show a return interstitial; a set interstitialShown flag suppresses that
     * once and is then cleared. It then preloads the interstitial for the next likely action:
     * disconnect when connected, connect otherwise.
     */
    override fun onResume()
    {
        resumed = true

        super.onResume()

        // Update the UI if the service is already running when we start the app.
        updateStatusUi()

        val connected = AndroidOpenvpnService.instance?.getState() == ConnectionState.Connected;
        if (!intent.hasExtra("disconnect"))
        {
            if (!adManager.interstitialShown)
            {
                adManager.showReturnInterstitialIfDue(this, this, connected)
            }
            else
            {
                adManager.interstitialShown = false
            }
        }

        if (connected)
        {
            adManager.preloadInterstitial(
                "disconnect_interstitial",
                this,
                this,
                true
            )
            adManager.showNativeAd(this, this)
        }
        else
        {
            adManager.preloadInterstitial(
                "connect_interstitial",
                this,
                this,
                false
            )
        }
    }

    /**
     * Enables the switch and hides the location link. Only on an animated change into the
     * connected state does it schedule its delayed tasks: analytics at 1.25 s, the disconnect
     * interstitial preload and native ad at 1 s, and the rating overlay at 9 s if the app is not
     * yet rated. These must be posted before animateConnected sets connectedUi.
     */
    fun showConnected(animate: Boolean) {
        button_switch.isEnabled = true
        button_switch.text = "Connected"

        textView_currentLocation2.visibility = View.INVISIBLE

        if (!connectedUi && animate)
        {
            handler.postDelayed({
                try
                {
                    adManager.lastShownTime = System.currentTimeMillis()

                    val bundle = Bundle()

                    // For example, 3200 ms between connect start and connected gives 3.2, which
                    // rounds up to 4 seconds. A zero or negative gap skips the event, and any
                    // exception, such as the service being gone after the delay, is ignored.
                    val durationSeconds = ceil(
                        (AndroidOpenvpnService.instance!!.getConnectedAt() - AndroidOpenvpnService.instance!!.getConnectStartedAt()).toDouble() / 1000)
                .toInt()

                    if (durationSeconds > 0)
                    {
                        bundle.putInt(
                            "connect_duration", durationSeconds)

                        bundle.putString("country",
                            AndroidOpenvpnService.instance!!.getServer()!!.getCountry())

                        analytics?.logEvent("connected", bundle)
                    }
                }
                catch (ex: Exception)
                {}

            }, 1250)

            if (RateManager.isNotRatedYet(this))
            {
                handler.postDelayed({
                    val anim  : Animation = AnimationUtils.loadAnimation(this, R.anim.service_out_left)

                    rating_overlay.setOnClickListener { view -> clickRatingOverlay(view) }
                    rating_overlay.startAnimation(anim)

                    rating_overlay.visibility = View.VISIBLE

                }, 9000)
            }

            handler.postDelayed({
                adManager.preloadInterstitial(
                    "disconnect_interstitial",
                    this,
                    this,
                    true)

                adManager.showNativeAd(this, this)
            }, 1000)
        }

        animateConnected(animate)

        // The rate-dialog check runs on the first showConnected call, whether animated or not.
        if (!connectionLogged)
        {
            connectionLogged = true

            RateManager.maybeShowRateDialog(this@MainActivity, analytics)
        }

        val statisticsViews = arrayOf(
            textView_downloadHeader,
            textView_downloadUnit,
            textView_downloadValue,
            textView_uploadHeader,
            textView_uploadUnit,
            textView_uploadValue,
            view_downContainer,
            view_upContainer
        )
        // Shows every traffic view, the reverse of the hiding loop in showDisconnected.
        for (item in statisticsViews) {
            if (item.visibility != View.VISIBLE)
                item.visibility = View.VISIBLE
        }
    }

    private fun handleAdLayoutChange()
    {
    }

    /**
     * Posted to the UI thread, so it can be called from any thread. Every way of closing the
     * dialog, including back or a tap outside, opens the store page, and the opened flag limits
     * that to one opening.
     */
    fun showAlert(title: Int, message: Int)
    {
        runOnUiThread {
            val builder = AlertDialog.Builder(this)

            // OK and cancel are followed by dismiss, so the page is opened once only.
            var opened = false
            val action = {
                // Open the app rating page
                if (!opened) RateManager.openStorePage(this)
                opened = true
            }

            builder.setMessage(message).setTitle(title)
                .setPositiveButton("OK") {dialog, which ->
                    action()
                }
                .setOnCancelListener {
                    action()
                }
                .setOnDismissListener {
                    action()
                }

            val dialog = builder.create()
            dialog.show()
        }
    }

    /**
     * A plain informational dialog with an OK button that only closes it. It is posted to the UI
     * thread, so it can be called from any thread.
     */
    fun showMessageDialog(title: String, message: String)
    {
        runOnUiThread {
            val builder = AlertDialog.Builder(this)

            builder.setMessage(message).setTitle(title)
                .setPositiveButton("OK") {dialog, which ->  }

            val dialog = builder.create()
            dialog.show()
        }
    }

    /**
     * The short snackbar is anchored on drawer_layout. Exceptions are swallowed both when posting
     * and when showing, so a failure has no visible effect.
     */
    fun showSnackbar(message: String)
    {
        try
        {
            runOnUiThread(Runnable {
                try
                {
                    val snackbar = Snackbar.make(this.drawer_layout, message, Snackbar.LENGTH_SHORT)
                    snackbar.show()
                }
                catch (ex: Exception)
                {
                    return@Runnable
                }
            })
        }
        catch (ex: Exception)
        {
        }
    }

    /**
     * instance is set in onCreate and cleared in onDestroy; pendingCallback is set in
     * onActivityResult and cleared in onDestroy. Both setters are private, so only this class
     * changes them.
     */
    companion object {
        var instance: MainActivity? = null
            private set
        var pendingCallback: ServiceCallback? = null
            private set
    }
}
