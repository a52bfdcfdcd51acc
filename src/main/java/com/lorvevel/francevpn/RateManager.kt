/*
 * Decides when to ask the user to rate the app and stores the answer in the default shared
 * preferences. It uses three keys: date_firstlaunch, set by recordFirstLaunch; connected_time,
 * summed by addConnectedTime; and rate_state, which holds a RateState value. maybeShowRateDialog
 * shows the dialog only while the state is NOT_RATED_YET, the connected time has reached 20
 * minutes and at least a day has passed since the first launch. The dialog's listeners share one
 * Editor: "rate" stores RATED_ALREADY and opens the store page, "no thanks" stores RATE_NEVER, and
 * "later" stores nothing, so the dialog can come back.
 */
package com.lorvevel.francevpn

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.SharedPreferences.Editor
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics

object RateManager {
    private val TAG: String = RateManager::class.java.simpleName

    fun recordFirstLaunch(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Writes only while the key is absent (0), so the first recorded launch time is kept.
        if (prefs.getLong("date_firstlaunch", 0) == 0L) {
            val now = System.currentTimeMillis()
            val editor = prefs.edit()
            editor.putLong("date_firstlaunch", now)
            editor.apply()
        }
    }

    fun openStorePage(context: Context) {
        val name = context.packageName

        try {
            // The market: URI needs a store app; when none handles it, the web URL is opened
            // instead, and a failure there propagates.
            context.startActivity(Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$name&referrer=utm_source%3Dapp_rating")))
        } catch (error: ActivityNotFoundException) {
            context.startActivity(Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + name
                            + "&referrer=utm_source%3Dapp_rating")))
        }
    }

    /**
     * The value is what is stored under rate_state; a missing key reads as NOT_RATED_YET (0).
     */
    enum class RateState(val value: Int) {
        RATED_ALREADY(1), RATE_NEVER(-1), NOT_RATED_YET(0);
    }

    fun setRateNever(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()
        editor.putInt("rate_state", RateManager.RateState.RATE_NEVER.value)
        editor.apply()
    }

    fun markRated(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()
        setRatedAlready(editor)
    }

    /**
     * Also true when rate_state was never written.
     */
    fun isNotRatedYet(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getInt("rate_state", RateManager.RateState.NOT_RATED_YET.value) ==
                RateManager.RateState.NOT_RATED_YET.value
    }

    /**
     * The total is compared in maybeShowRateDialog with a millisecond threshold, so dt is expected
     * in milliseconds.
     */
    fun addConnectedTime(context: Context, dt: Long) {
        try {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val connectedTime = prefs.getLong("connected_time", 0)
            val editor = prefs.edit()
            editor.putLong("connected_time", connectedTime + dt)
            editor.apply()
        } catch (error: Exception) {
            Log.e(TAG, "Error increasing connected_time: $error")
        }
    }

    /**
     * Example: state 0, 25 minutes connected and a first launch 30 hours ago shows the dialog; 15
     * minutes connected returns early instead.
     */
    fun maybeShowRateDialog(context: Context, analytics: FirebaseAnalytics?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        if (prefs.getInt("rate_state", RateManager.RateState.NOT_RATED_YET.value) !=
                RateManager.RateState.NOT_RATED_YET.value) {
            return
        }

        // 20 minutes
        val READY_CONNECTED_TIME = 20L*60L*1000L
        if (prefs.getLong("connected_time", 0L) < READY_CONNECTED_TIME) {
            return
        }

        // The first launch time that recordFirstLaunch writes; while it is absent, the dialog is
        // never shown.
        val installTime = prefs.getLong("date_firstlaunch", 0)
        if (installTime == 0L) {
            return
        }

        // at least one day since install
        val READY_TIME = 24L*60L*60L*1000L
        if (System.currentTimeMillis() - installTime < READY_TIME) {
            return
        }

        // The editor goes to the button listeners, which write the user's choice only when a
        // button is clicked.
        val editor = prefs.edit()
        showRateDialog(context, editor, analytics)
    }

    /**
     * apply writes asynchronously; the in-memory preferences update at once.
     */
    fun setRatedAlready(editor: Editor) {
        editor.putInt("rate_state", RateManager.RateState.RATED_ALREADY.value)
        editor.apply()
    }

    /**
     * Takes the preferences directly, unlike the other checks, which take a Context.
     */
    fun isRatedAlready(prefs: SharedPreferences): Boolean {
        return prefs.getInt("rate_state", RateManager.RateState.NOT_RATED_YET.value) ==
                RateManager.RateState.RATED_ALREADY.value
    }

    /**
     * Needs a context that can host a dialog; the app name comes from R.string.ourAppName.
     */
    fun showRateDialog(context: Context, editor: Editor, analytics: FirebaseAnalytics?) {
        val ourAppName = context.getString(R.string.ourAppName)
        AlertDialog.Builder(context)
                .setTitle("Rate $ourAppName?")
                .setMessage("If you enjoy using $ourAppName, please take a moment to" +
                        " rate it on Google Play. Thanks for your support!")
                .setPositiveButton("Rate $ourAppName!",
                        RateManager.RatedClickListener(analytics, editor, context))
                .setNeutralButton("Remind me later",
                        RateManager.LaterClickListener(analytics))
                .setNegativeButton("No, thanks",
                        RateManager.NoThanksClickListener(analytics, editor))
                .create().show()
    }

    private class RatedClickListener(
            private val analytics: FirebaseAnalytics?,
            private val editor: Editor,
            private val context: Context) : DialogInterface.OnClickListener {
        /**
         * Stores RATED_ALREADY before opening the store, so the dialog is not offered again even
         * if the store page fails to open.
         */
        override fun onClick(dialog: DialogInterface?, which: Int) {
            analytics?.logEvent("rate_dialog_rated", Bundle())
            dialog?.dismiss()
            RateManager.setRatedAlready(editor)
            RateManager.openStorePage(context)
        }
    }

    private class LaterClickListener(private val analytics: FirebaseAnalytics?) : DialogInterface.OnClickListener {
        /**
         * Records no state, so a later maybeShowRateDialog call can show the dialog again.
         */
        override fun onClick(dialog: DialogInterface?, which: Int) {
            analytics?.logEvent("rate_dialog_later", Bundle())
            dialog?.dismiss()
        }
    }

    private class NoThanksClickListener(private val analytics: FirebaseAnalytics?, private val editor: Editor) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            analytics?.logEvent("rate_dialog_no_thanks", Bundle())
            // Same value as setRateNever, but commit writes synchronously on the calling thread.
            editor.putInt("rate_state", RateManager.RateState.RATE_NEVER.value)
            editor.commit()
            dialog?.dismiss()
        }
    }
}
