// Stand-in for Facebook's Audience Network SDK (com.facebook.android:audience-network-sdk): no ad
// service is reached; a load with a placement id is filled, one with an empty id gets no fill.
package com.facebook.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/** Runs a callback later on the main looper, as the SDK reports its results. */
private fun postMain(callback: () -> Unit) = Handler(Looper.getMainLooper()).post { callback() }

object AudienceNetworkAds {
    var initialized = false
        private set

    /**
     * Only sets the flag: the context is ignored and nothing is set up, whereas the SDK starts its
     * own initialization here.
     */
    fun initialize(context: Context) {
        initialized = true
    }

    /** The stand-in runs no separate ads process. */
    fun isInAdsProcess(context: Context) = false
}

interface Ad

class AdError(val errorCode: Int, val errorMessage: String) {
    companion object {
        val NO_FILL = AdError(1001, "No fill")
    }
}

interface AdListener {
    fun onError(ad: Ad, adError: AdError)
    fun onAdLoaded(ad: Ad)
    fun onAdClicked(ad: Ad)
    fun onLoggingImpression(ad: Ad)
}

interface InterstitialAdListener : AdListener {
    fun onInterstitialDisplayed(ad: Ad)
    fun onInterstitialDismissed(ad: Ad)
}

interface NativeAdListener : AdListener {
    fun onMediaDownloaded(ad: Ad)
}

/** Heights in dp; -1: the full screen. */
enum class AdSize(val height: Int) {
    BANNER_HEIGHT_50(50), BANNER_HEIGHT_90(90), RECTANGLE_HEIGHT_250(250), INTERSTITIAL(-1)
}

/** The banner: a placeholder box of its AdSize that reads "Ad" once filled. */
class AdView(context: Context, private val placementId: String, private val adSize: AdSize) : TextView(context), Ad {
    private var listener: AdListener? = null

    init {
        gravity = Gravity.CENTER
    }

    fun setAdListener(listener: AdListener) {
        this.listener = listener
    }

    fun loadAd() {
        postMain {
            if (placementId.isEmpty()) {
                listener?.onError(this, AdError.NO_FILL)
            } else {
                text = "Ad"
                setBackgroundColor(Color.LTGRAY)
                listener?.onAdLoaded(this)
                listener?.onLoggingImpression(this)
            }
        }
    }

    fun destroy() {
        listener = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val h = if (adSize.height < 0) heightMeasureSpec
                else MeasureSpec.makeMeasureSpec((adSize.height * resources.displayMetrics.density).toInt(), MeasureSpec.EXACTLY)
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), h)
    }
}

class InterstitialAd(context: Context, private val placementId: String) : Ad {
    private var listener: InterstitialAdListener? = null
    var isAdLoaded = false
        private set
    var isAdInvalidated = false
        private set

    fun setAdListener(listener: InterstitialAdListener) {
        this.listener = listener
    }

    fun loadAd() {
        postMain {
            if (placementId.isEmpty()) {
                listener?.onError(this, AdError.NO_FILL)
            } else {
                isAdLoaded = true
                listener?.onAdLoaded(this)
            }
        }
    }

    /** An ad is shown once: displayed, then dismissed. */
    fun show() {
        if (!isAdLoaded) return
        isAdLoaded = false
        postMain {
            listener?.onInterstitialDisplayed(this)
            listener?.onLoggingImpression(this)
        }
        // Dismissal is posted right after display, with no user step, whereas the SDK reports it
        // only when the user closes the interstitial.
        postMain { listener?.onInterstitialDismissed(this) }
    }

    fun destroy() {
        listener = null
        isAdLoaded = false
        isAdInvalidated = true
    }
}

open class NativeAdBase {
    enum class MediaCacheFlag { NONE, ALL }
}

class NativeAd(context: Context, private val placementId: String) : NativeAdBase(), Ad {
    private var listener: NativeAdListener? = null
    private var clickableViews: List<View> = emptyList()
    var isAdLoaded = false
        private set
    var isAdInvalidated = false
        private set
    var advertiserName: String? = null
        private set
    var adBodyText: String? = null
        private set
    var adSocialContext: String? = null
        private set
    var adCallToAction: String? = null
        private set
    var sponsoredTranslation: String? = null
        private set

    fun setAdListener(listener: NativeAdListener) {
        this.listener = listener
    }

    fun loadAd(flag: MediaCacheFlag) {
        postMain {
            if (placementId.isEmpty()) {
                listener?.onError(this, AdError.NO_FILL)
                return@postMain
            }
            isAdLoaded = true
            advertiserName = "Sample advertiser"
            adBodyText = "A native ad for $placementId"
            adSocialContext = "Sample social context"
            adCallToAction = "Open"
            sponsoredTranslation = "Sponsored"
            // ALL caches the media before the ad is reported loaded; NONE delivers it afterwards.
            if (flag == MediaCacheFlag.ALL) listener?.onMediaDownloaded(this)
            listener?.onAdLoaded(this)
            if (flag == MediaCacheFlag.NONE) listener?.onMediaDownloaded(this)
        }
    }

    fun hasCallToAction() = adCallToAction != null

    /**
     * Only the clickable views are wired: the view, media view and icon view are left as they are,
     * whereas the SDK fills the media and icon views with the ad's images.
     */
    fun registerViewForInteraction(view: View, mediaView: MediaView?, adIconView: AdIconView?, clickableViews: List<View>) {
        unregisterView()
        this.clickableViews = clickableViews
        for (v in clickableViews) v.setOnClickListener { listener?.onAdClicked(this) }
        // The impression is reported at once on registration, whereas the SDK logs it when the ad
        // is actually seen on screen.
        listener?.onLoggingImpression(this)
    }

    fun unregisterView() {
        for (v in clickableViews) v.setOnClickListener(null)
        clickableViews = emptyList()
    }

    fun destroy() {
        unregisterView()
        listener = null
        isAdLoaded = false
        isAdInvalidated = true
    }
}

class NativeAdViewAttributes {
    internal var backgroundColor = Color.WHITE
    internal var titleTextColor = Color.BLACK
    internal var descriptionTextColor = Color.DKGRAY

    fun setBackgroundColor(color: Int) {
        backgroundColor = color
    }

    fun setTitleTextColor(color: Int) {
        titleTextColor = color
    }

    fun setDescriptionTextColor(color: Int) {
        descriptionTextColor = color
    }
}

/** Renders a loaded native ad as a plain title and description on the given colours. */
object NativeAdView {
    enum class Type(val height: Int) { HEIGHT_400(400) }

    fun render(context: Context, ad: NativeAd, type: Type, attributes: NativeAdViewAttributes): View {
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.setBackgroundColor(attributes.backgroundColor)
        layout.minimumHeight = (type.height * context.resources.displayMetrics.density).toInt()
        val title = TextView(context)
        title.text = ad.advertiserName
        title.setTextColor(attributes.titleTextColor)
        val description = TextView(context)
        description.text = ad.adBodyText
        description.setTextColor(attributes.descriptionTextColor)
        layout.addView(title)
        layout.addView(description)
        return layout
    }
}

class NativeAdLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)

/**
 * The ad and layout are ignored: this is plain text with no AdChoices icon or link, unlike the
 * SDK's view.
 */
class AdOptionsView(context: Context, ad: NativeAdBase?, layout: NativeAdLayout?) : TextView(context) {
    init {
        text = "AdChoices"
    }
}

class AdIconView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    init {
        setBackgroundColor(Color.LTGRAY)
    }
}

class MediaView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    init {
        setBackgroundColor(Color.LTGRAY)
    }
}
