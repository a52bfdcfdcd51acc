/*
 * Runs the onboarding screen: a ViewPager of pages with a line indicator, a page transformer and a
 * replacement scroller, advancing on its own every 6 seconds while the activity is started. When
 * no API registration is stored, a background thread registers the device and its push token and
 * then loads ad configs, catching each step's errors separately. The try button records that the
 * intro was skipped and opens MainActivity in a new task.
 */
package com.lorvevel.francevpn

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.viewpager.widget.ViewPager
import com.google.firebase.analytics.FirebaseAnalytics
import com.lorvevel.francevpn.pager.FixedSpeedScroller
import com.lorvevel.francevpn.pager.OnboardingPagerAdapter
import com.lorvevel.francevpn.pager.PageTransformer
import com.viewpagerindicator.LinePageIndicator

class IntroActivity : AppCompatActivity() {
    val logTag = IntroActivity::class.java.simpleName
    /**
     * Index the auto-scroll moves to next; it wraps back to 0 past the last page.
     */
    var currentPage: Int = 0
    /**
     * Written only in onStart and onStop; the auto-scroll runnable reads it before reposting
     * itself.
     */
    var isStarted: Boolean = false
        private set
    private var analytics: FirebaseAnalytics? = null
    /**
     * Bound to the looper of the thread that constructs the activity, so posted page changes run
     * on the main thread.
     */
    val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        analytics = FirebaseAnalytics.getInstance(this)
        setContentView(R.layout.activity_intro)
        findViewById<Button>(R.id.try_getstarted).setCompoundDrawablesWithIntrinsicBounds(
                null, null, AppCompatResources.getDrawable(this, R.drawable.ic_arrow_forward), null)

        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        val adapter = OnboardingPagerAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.viewpager).adapter = adapter
        findViewById<LinePageIndicator>(R.id.indicator).setViewPager(findViewById<ViewPager>(R.id.viewpager))
        // Sets the ViewPager field named "mScroller" to a FixedSpeedScroller through reflection. If the
        // field is absent or cannot be set, the default scrolling stays and the error is ignored.
        try {
            val mScroller = ViewPager::class.java.getDeclaredField("mScroller")
            mScroller.isAccessible = true
            val interpolator = DecelerateInterpolator()
            val scroller = FixedSpeedScroller(findViewById<ViewPager>(R.id.viewpager).context, interpolator)
            mScroller.set(findViewById<ViewPager>(R.id.viewpager), scroller)
        } catch (ex: NoSuchFieldException) {
        } catch (ex: IllegalArgumentException) {
        } catch (ex: IllegalAccessException) {
        }

        findViewById<ViewPager>(R.id.viewpager).setPageTransformer(false, PageTransformer())

        // Skipped once "api_registered" is stored, so the push-token step is not attempted from
        // here after that.
        if (!RegistrationManager.isApiRegistered(this)) {
            val registerRunnable = Runnable {
                try {
                    RegistrationManager.registerApiIfNeeded(this.applicationContext)
                    RegistrationManager.registerFcmTokenIfNeeded(this.applicationContext)
                } catch (ex: Exception) {
                    // A registration failure is only logged; the ad config load below still runs.
                    Log.e(logTag, "Registration failed: " + ex.toString())
                }
                try {
                    AdConfig.loadConfigs(this.applicationContext)
                } catch (ex: Exception) {
                }
            }
            // The work runs on a plain thread, off the main thread.
            Thread(registerRunnable).start()
        }
    }

    override fun onStart() {
        super.onStart()
        // Clears any callback left from an earlier start so two auto-scroll loops never run at the
        // same time.
        handler.removeCallbacksAndMessages(null)
        isStarted = true
        scheduleAutoScroll()
    }

    override fun onStop() {
        super.onStop()
        isStarted = false
        // Removes the pending page change; a runnable already running sees isStarted false and
        // does not repost.
        handler.removeCallbacksAndMessages(null)
    }

    fun scheduleAutoScroll() {
        handler.postDelayed(object : Runnable {
            override fun run() {
                currentPage++
                if (currentPage >= this@IntroActivity.findViewById<ViewPager>(R.id.viewpager).childCount) {
                    currentPage = 0
                }
                this@IntroActivity.findViewById<ViewPager>(R.id.viewpager).setCurrentItem(currentPage, true)
                if (isStarted) {
                    handler.postDelayed(this, 6000)
                }
            }
        }, 6000)
    }

    fun tryButtonClick(view: View?) {
        analytics?.logEvent("intro_skipped", Bundle())
        // The "skipped_intro" flag is saved with apply, which writes to disk in the background.
        val settingSkippedIntro = PreferenceManager.getDefaultSharedPreferences(this).edit()
        settingSkippedIntro.putBoolean("skipped_intro", true)
        settingSkippedIntro.apply()
        val activityIntent = Intent(this, MainActivity::class.java)
        activityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME
        startActivity(activityIntent)
        // Finishing removes the intro from the back stack, so back from MainActivity does not
        // return here.
        finish()
    }
}
