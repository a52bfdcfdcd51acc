// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads): no ad service is
// reached; a request with an ad unit id is filled, one with an empty id gets no fill.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView
import com.google.android.gms.ads.formats.UnifiedNativeAd

/** Runs a callback later on the main looper, as the SDK reports its results. */
private fun postMain(callback: () -> Unit) = Handler(Looper.getMainLooper()).post { callback() }
private const val ERROR_CODE_NO_FILL = 3

object MobileAds {
    var initialized = false
        private set

    /**
     * Only sets the flag: the context and app id are not used.
     */
    fun initialize(context: Context, appId: String) {
        initialized = true
    }
}

class AdRequest(val location: Location?) {
    class Builder {
        private var location: Location? = null

        fun setLocation(location: Location): Builder {
            this.location = location
            return this
        }

        fun build() = AdRequest(location)
    }
}

/** width -1: the full width of the parent; sizes in dp. */
class AdSize(val width: Int, val height: Int) {
    companion object {
        /**
         * The height is fixed at 50 dp, whereas the SDK's smart banner takes its height from the
         * screen size.
         */
        val SMART_BANNER = AdSize(-1, 50)
    }
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdClicked() {}
    open fun onAdImpression() {}
    open fun onAdClosed() {}
}

/** The banner: a placeholder box of its AdSize that reads "Ad" once filled. */
class AdView(context: Context) : TextView(context) {
    var adSize: AdSize? = null
    var adUnitId = ""
    var adListener: AdListener? = null

    init {
        gravity = Gravity.CENTER
    }

    fun loadAd(request: AdRequest) {
        val unit = adUnitId
        postMain {
            if (unit.isEmpty()) {
                adListener?.onAdFailedToLoad(ERROR_CODE_NO_FILL)
            } else {
                text = "Ad"
                setBackgroundColor(Color.LTGRAY)
                adListener?.onAdLoaded()
                adListener?.onAdImpression()
            }
        }
    }

    fun destroy() {
        adListener = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = adSize ?: return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val density = resources.displayMetrics.density
        val w = if (size.width < 0) MeasureSpec.getSize(widthMeasureSpec) else (size.width * density).toInt()
        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((size.height * density).toInt(), MeasureSpec.EXACTLY))
    }
}

class InterstitialAd(context: Context) {
    var adUnitId = ""
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        val unit = adUnitId
        postMain {
            if (unit.isEmpty()) {
                adListener?.onAdFailedToLoad(ERROR_CODE_NO_FILL)
            } else {
                isLoaded = true
                adListener?.onAdLoaded()
            }
        }
    }

    /** An ad is shown once: displayed, then closed. */
    fun show() {
        if (!isLoaded) return
        isLoaded = false
        postMain { adListener?.onAdImpression() }
        // Closing is posted right after the impression, with no user step, whereas the SDK calls
        // onAdClosed only when the user closes the ad.
        postMain { adListener?.onAdClosed() }
    }
}

class AdLoader private constructor(private val adUnitId: String, private val onLoaded: ((UnifiedNativeAd) -> Unit)?,
                                   private val adListener: AdListener?) {
    class Builder(context: Context, private val adUnitId: String) {
        private var onLoaded: ((UnifiedNativeAd) -> Unit)? = null
        private var adListener: AdListener? = null

        fun forUnifiedNativeAd(listener: (UnifiedNativeAd) -> Unit): Builder {
            onLoaded = listener
            return this
        }

        fun withAdListener(listener: AdListener): Builder {
            adListener = listener
            return this
        }

        fun build() = AdLoader(adUnitId, onLoaded, adListener)
    }

    fun loadAd(request: AdRequest) {
        postMain {
            if (adUnitId.isEmpty()) {
                adListener?.onAdFailedToLoad(ERROR_CODE_NO_FILL)
            } else {
                onLoaded?.invoke(UnifiedNativeAd("Sample ad", "A native ad for $adUnitId", "Open"))
            }
        }
    }
}
