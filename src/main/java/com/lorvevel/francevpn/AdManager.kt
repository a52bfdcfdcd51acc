/*
 * Shows ads from two networks, AdMob and Audience Network, using per-spot settings from AdConfig.
 * For each spot it walks the ordered tag list as a waterfall until one network fills.
 * Interstitials are cached per spot in InterstitialHolder objects. preloadInterstitial fills these
 * holders, and showInterstitial tries a cached one before loading live. Banners and native ads
 * reuse single view or ad objects kept in fields. Each waterfall is a local tryNext function with
 * a captured index; failure callbacks advance it, usually by posting to the UI thread, so each tag
 * is tried at most once per pass. Native ads come from showNativeAd or precacheNativeAd and go
 * through NativeAdLoader into NativeAdRenderer or a TemplateView, with the onLoaded and onFailed
 * fields linking the one AdLoader to whichever caller is waiting.
 */
package com.lorvevel.francevpn

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeAdViewAttributes
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.lorvevel.francevpn.openvpn.AndroidOpenvpnService
import kotlin.random.Random

class AdManager {
    /**
     * Every analytics event is logged through a safe call, so events are silently dropped while
     * this is null.
     */
    var analytics : FirebaseAnalytics? = null

    /**
     * Set to true when any interstitial from either network is closed or dismissed; nothing in
     * this class sets it back to false.
     */
    var interstitialShown : Boolean = false

    val tag = javaClass.simpleName
    /**
     * Starts at construction time, so the first return interstitial waits a full interval after
     * the manager is created. With interval "60000", a call 30000 ms after construction returns
     * early; a call at 61000 ms shows the ad and moves this mark forward.
     */
    var lastShownTime = System.currentTimeMillis()

    //banner ad
    var adView : AdView? = null
    /**
     * One Audience Network banner is reused across calls, so its placement and size come from the
     * tag that first created it until destroyAds clears it.
     */
    var fbBannerView : com.facebook.ads.AdView? = null

    //native ad
    var fbNativeAd : NativeAd? = null
    /**
     * Built once by buildAdLoader. destroyAds drops it so the next native request rebuilds it.
     */
    var adLoader : AdLoader? = null
    /**
     * Holds a loaded AdMob native ad until AdmobPrecachedAction takes it. While it is non-null,
     * the native paths skip starting a new AdMob load.
     */
    var unifiedNativeAd : UnifiedNativeAd? = null
    /**
     * Called by the AdLoader's listeners, which read these fields at callback time. NativeAdLoader
     * reassigns them before each load, so the single loader reports to the current caller.
     */
    var onLoaded: (() -> Unit)? = null
    var onFailed: (() -> Unit)? = null

    /**
     * One interstitial object per network for a spot. All tags of the same network within a spot
     * share that object, so the placement id of the tag that first created it stays in use.
     */
    class InterstitialHolder {
        var admobAd : com.google.android.gms.ads.InterstitialAd? = null
        var fbAd : com.facebook.ads.InterstitialAd? = null
    }

    /**
     * Keyed by spot name and filled lazily by getSpotHolder, so preloadInterstitial and
     * showInterstitial for the same spot work on the same ad objects.
     */
    private var precachedSpots : MutableMap<String, InterstitialHolder> = LinkedHashMap()

    /**
     * Guard flags so each SDK is initialized at most once per AdManager instance.
     */
    private var initedANS = false
    private var initedAds = false

    /**
     * Releases held ads and nulls their fields, so the next banner, native or interstitial call
     * creates fresh objects. The activity argument is not read.
     */
    fun destroyAds(activity: Activity) {
        fbBannerView?.let {
            it.destroy()
            fbBannerView = null
        }
        adView?.let {
            it.destroy()
            adView = null
        }

        // The loader itself is only dropped; buildAdLoader creates a new one on the next AdMob
        // native request.
        adLoader = null
        unifiedNativeAd?.let {
            it.destroy()
            unifiedNativeAd = null
        }

        // For each spot only the Audience Network interstitial is destroyed and cleared; the
        // holder and its AdMob interstitial stay in the map.
        for (spot in precachedSpots.keys) {
            val precachedSpot = precachedSpots[spot] !!
            if (precachedSpot.fbAd != null) {
                precachedSpot.fbAd !!.destroy()
                precachedSpot.fbAd = null
            }
        }

        fbNativeAd?.let{
            it.destroy()
            fbNativeAd = null
        }
    }

    /**
     * Shows the "return_interstitial" spot only when it is configured, enabled, has an "interval"
     * param, and at least that many milliseconds have passed since lastShownTime.
     */
    fun showReturnInterstitialIfDue(context: Context, activity: Activity, useGeoIP : Boolean) {
        AdConfig.loadConfigs(context)
        if (!AdConfig.configs.containsKey("return_interstitial")) {
            return
        }
        if (!AdConfig.configs["return_interstitial"]!!.isEnabled) {
            return
        }
        if (!AdConfig.configs["return_interstitial"]!!.params.containsKey("interval")) {
            return
        }
        // Parsed with toInt, so a non-numeric value throws NumberFormatException out of this
        // method. The value is compared against a difference of currentTimeMillis values, so it is
        // read as milliseconds.
        val interval = AdConfig.configs["return_interstitial"]!!.params["interval"] !!.toInt()

        if(System.currentTimeMillis() - lastShownTime < interval)
            return
        // The mark moves forward before the show is attempted, so a no-fill still waits a full
        // interval before the next try.
        lastShownTime = System.currentTimeMillis()
        showInterstitial("return_interstitial", context, activity, useGeoIP)
    }

    /**
     * Rolls a random chance to show the "return_interstitial" spot on open, using its
     * "open_chance" param as the probability.
     */
    fun showOpenChanceInterstitial(context: Context, activity: Activity, useGeoIP : Boolean) {
        AdConfig.loadConfigs(context)
        if (!AdConfig.configs.containsKey("return_interstitial")) {
            return
        }
        if (!AdConfig.configs["return_interstitial"]!!.isEnabled) {
            return
        }
        val config = AdConfig.configs["return_interstitial"]!!
        // With GeoIP on, it returns before touching lastShownTime, so nothing shows and the
        // return-interval clock keeps running.
        if (useGeoIP) return
        // Reset even when no "open_chance" is configured or the roll fails, which restarts the
        // wait used by showReturnInterstitialIfDue.
        lastShownTime = System.currentTimeMillis()

        if(!config.params.containsKey("open_chance"))
            return

        // nextDouble is in [0, 1). With open_chance "0.3", rolls below 0.3 show the ad, so about
        // 30% of calls do. "0" never shows and "1" always does.
        val chance = Random.nextDouble()
        if(chance < config.params["open_chance"] !!.toDouble())
            showInterstitial("return_interstitial", context, activity, useGeoIP)
    }

    /**
     * isInAdsProcess is only logged; initialization is marked done either way.
     */
    private fun initAudienceNetwork(activity: Activity) {
        if (!initedANS) {
            AudienceNetworkAds.initialize(activity.applicationContext)
            if(AudienceNetworkAds.isInAdsProcess(activity))
                Log.i(tag, "isInAdsProcess")

            initedANS = true
        }
    }

    /**
     * Initializes the AdMob SDK once with the app id given here; later calls are no-ops.
     */
    private fun initMobileAdsOn(activity: Activity) {
        if(!initedAds) {
            MobileAds.initialize(activity, "YOUR_ADMOB_APP_ID")
            initedAds = true
        }
    }

    /**
     * Adds the VPN service's current location only when GeoIP is on and the tag's extra is exactly
     * "geoip". A missing service instance or a null location yields a plain request.
     */
    private fun buildAdRequest(useGeoIP: Boolean, targetingType: String): AdRequest {
        val builder = AdRequest.Builder()
        if (useGeoIP && targetingType == "geoip") {
            val loc = AndroidOpenvpnService.instance?.currentLocation()
            if (loc != null) {
                builder.setLocation(loc)
            }
        }

        return builder.build()
    }

    /**
     * Starts loading an interstitial for a spot without showing it. It walks the tags until one
     * network accepts a load, and moves to the next tag only when a load fails or cannot start.
     */
    fun preloadInterstitial(adspot: String, context: Context, activity: Activity, useGeoIP : Boolean) {
        AdConfig.loadConfigs(context)
        if (!AdConfig.configs.containsKey(adspot)) {
            return
        }
        if (!AdConfig.configs[adspot]!!.isEnabled) {
            return
        }
        val precachedSpot = getSpotHolder(adspot)

        // Starts at -1 because tryNext increments before reading, so the first call uses tags[0].
        var index = - 1

        val tags = AdConfig.configs[adspot]!!.tags

        // Each call handles the next tag. Synchronous skips recurse directly; asynchronous
        // failures come back through listener callbacks posted to the UI thread.
        fun tryNext() {
            index ++

            try {
                if (index >= tags.size) {
                    Log.i(tag, "no fill @ interstitial ads")
                    return
                }

                val tag = tags[index]

                when(tag.network) {
                    "admob" -> {
                        this.initMobileAdsOn(activity)
                        // Created once per spot. The ad unit id is set only at creation, because
                        // an existing ad object keeps the id it was given.
                        if (precachedSpot.admobAd == null) {
                            precachedSpot.admobAd = com.google.android.gms.ads.InterstitialAd(activity)
                            precachedSpot.admobAd !!.adUnitId = tag.placementId
                        }

                        val ad = precachedSpot.admobAd !!

                        // A loaded ad is left as it is. Because only failure calls tryNext, a
                        // successful or already-loaded AdMob ad ends the waterfall.
                        if (!ad.isLoaded) {
                            val adRequest = buildAdRequest(useGeoIP, tag.extra)

                            ad.adListener = object : AdListener() {
                                override fun onAdFailedToLoad(err: Int) {
                                    try {
                                        Log.i(this@AdManager.tag, "no admob interstitial fill")
                                        // Failure callbacks re-enter tryNext on the UI thread,
                                        // where the ad objects were created.
                                        activity.runOnUiThread {
                                            tryNext()
                                        }
                                    }catch(e : Exception){
                                        Log.i(this@AdManager.tag, "error: $e")
                                    }
                                }

                                override fun onAdClicked() {
                                }

                                override fun onAdImpression() {
                                }

                                override fun onAdClosed() {
                                    interstitialShown = true
                                }
                            }

                            ad.loadAd(adRequest)
                        }
                    }

                    "fb" -> {
                        this.initAudienceNetwork(activity)

                        if(precachedSpot.fbAd == null) {
                            precachedSpot.fbAd = com.facebook.ads.InterstitialAd(activity, tag.placementId)
                        }

                        // An Audience Network ad that is already loaded ends this pass without
                        // replacing its listener or loading again.
                        if(precachedSpot.fbAd !!.isAdLoaded) {
                            return@tryNext
                        }

                        // Replaces any earlier listener on this shared object; showInterstitial
                        // later replaces it again with one that shows on load.
                        precachedSpot.fbAd !!.setAdListener(object : InterstitialAdListener {
                            override fun onInterstitialDisplayed(ad: Ad) {
                            }

                            override fun onInterstitialDismissed(ad: Ad) {
                                interstitialShown = true
                            }

                            override fun onError(ad: Ad, adError: AdError) {
                                try {
                                    Log.i(this@AdManager.tag, "no fb interstitial fill")
                                    activity.runOnUiThread {
                                        tryNext()
                                    }
                                }catch(e : Exception){
                                    Log.i(this@AdManager.tag, "error: $e")
                                }
                            }

                            override fun onAdLoaded(ad: Ad) {
                            }

                            override fun onAdClicked(ad: Ad) {
                            }

                            override fun onLoggingImpression(ad: Ad) {
                            }
                        })

                        try {
                            // An ad that is loaded and not invalidated is kept. Otherwise a new
                            // load starts, and errors from it arrive through onError above.
                            if (precachedSpot.fbAd !!.isAdLoaded && !precachedSpot.fbAd !!.isAdInvalidated) {
                            }else{
                                precachedSpot.fbAd !!.loadAd()
                            }

                        } catch (exc: IllegalStateException) {
                            // loadAd can throw IllegalStateException; in that case the next tag is
                            // tried on the UI thread instead of stopping.
                            activity.runOnUiThread {
                                tryNext()
                            }
                        }
                    }

                    else -> {
                        // Tags for unknown networks are skipped at once.
                        tryNext()
                    }
                }
        }catch(e : Exception){
                // Catches any synchronous error in this step and stops the waterfall here; the log
                // uses the class tag because the local one is out of scope.
                Log.i(tag, "error: $e")
            }
        }

        tryNext()
    }

    /**
     * Shows an interstitial for a spot. showPrecached first walks the tags looking for a ready
     * cached ad; if none is ready, tryNext walks them again, loading each one live and showing it
     * as soon as it loads.
     */
    fun showInterstitial(adspot: String, context: Context, activity: Activity, useGeoIP : Boolean) {
        AdConfig.loadConfigs(context)
        if (!AdConfig.configs.containsKey(adspot)) {
            return
        }
        if (!AdConfig.configs[adspot]!!.isEnabled) {
            return
        }
        val precachedSpot = getSpotHolder(adspot)

        // Shared by both local functions. showPrecached resets it to -1 before handing over, so
        // tryNext starts again from the first tag.
        var index = - 1

        val tags = AdConfig.configs[adspot]!!.tags

        // One live attempt per tag. When the list is exhausted it logs "interstitial_no_fill" with
        // the spot name.
        fun tryNext() {
            index ++

            if (index >= tags.size) {
                Log.i(tag, "no fill @ interstitial ad")

                val bundle = Bundle()
                bundle.putString("spot", adspot)

                analytics?.logEvent("interstitial_no_fill", bundle)
                return
            }

            val tag = tags[index]

            when(tag.network) {
                "admob" -> {
                    this.initMobileAdsOn(activity)
                    if (precachedSpot.admobAd == null) {
                        precachedSpot.admobAd = com.google.android.gms.ads.InterstitialAd(activity)
                        precachedSpot.admobAd !!.adUnitId = tag.placementId
                    }

                    // Request built per attempt so the location targeting follows this tag's
                    // extra.
                    val adRequest = buildAdRequest(useGeoIP, tag.extra)

                    // Overwrites the listener set by preloadInterstitial, so this load shows the
                    // ad as soon as it arrives instead of only caching it.
                    precachedSpot.admobAd !!.adListener = object : AdListener() {
                        override fun onAdLoaded() {
                            try {
                                val bundle = Bundle()
                                bundle.putString("network", tag.network)
                                // precached=false marks a show that needed a live load;
                                // showPrecached logs the same event with true.
                                bundle.putBoolean("precached", false)
                                bundle.putString("spot", adspot)

                                analytics?.logEvent("interstitial_shown", bundle)
                            }catch(e : Exception){
                            }

                            try {
                                precachedSpot.admobAd !!.show()
                            }catch(e : Exception){
                                Log.i(this@AdManager.tag, "error: $e")
                                // If show throws, the next tag is tried directly on the callback's
                                // thread rather than through runOnUiThread.
                                tryNext()
                            }
                        }

                        override fun onAdFailedToLoad(err: Int) {
                            try {
                                Log.i(this@AdManager.tag, "no admob interstitial fill")
                                activity.runOnUiThread {
                                    tryNext()
                                }
                            } catch (e: Exception) {
                                Log.i(this@AdManager.tag, "error: $e")
                            }
                        }

                        override fun onAdClicked() {
                        }

                        override fun onAdImpression() {
                        }

                        override fun onAdClosed() {
                            interstitialShown = true
                        }
                    }
                    // A load that succeeds shows through onAdLoaded; one that fails moves on
                    // through onAdFailedToLoad.
                    precachedSpot.admobAd !!.loadAd(adRequest)
                }

                "fb" -> {
                    this.initAudienceNetwork(activity)

                    if(precachedSpot.fbAd == null) {
                        // Reuses the spot's Audience Network object if one exists, keeping the
                        // placement id it was created with.
                        precachedSpot.fbAd = InterstitialAd(activity, tag.placementId)
                    }

                    precachedSpot.fbAd !!.setAdListener(object : InterstitialAdListener {
                        override fun onInterstitialDisplayed(ad: Ad) {
                        }

                        override fun onInterstitialDismissed(ad: Ad) {
                            interstitialShown = true
                        }

                        override fun onError(ad: Ad, adError: AdError) {
                            try {
                                Log.i(this@AdManager.tag, "no fb interstitial fill")
                                activity.runOnUiThread {
                                    tryNext()
                                }
                            } catch (e: Exception) {
                                Log.i(this@AdManager.tag, "error: $e")
                            }
                        }

                        // Logs first, then shows; an analytics failure is swallowed so it cannot
                        // block the show.
                        override fun onAdLoaded(ad: Ad) {

                            try {
                                val bundle = Bundle()
                                bundle.putString("network", tag.network)
                                bundle.putBoolean("precached", false)
                                bundle.putString("spot", adspot)

                                analytics?.logEvent("interstitial_shown", bundle)
                            }catch(e : Exception){
                            }

                            try {
                                precachedSpot.fbAd !!.show()
                            }catch(e : Exception){
                                Log.i(this@AdManager.tag, "error: $e")
                                tryNext()
                            }
                        }

                        override fun onAdClicked(ad: Ad) {
                        }

                        override fun onLoggingImpression(ad: Ad) {
                        }
                    })

                    try {
                        // An ad that is still loaded and valid gets no new load here. Only a fresh
                        // load fires onAdLoaded, and onAdLoaded is what shows the ad.
                        if (precachedSpot.fbAd !!.isAdLoaded && !precachedSpot.fbAd !!.isAdInvalidated) {
                        }else{
                            precachedSpot.fbAd !!.loadAd()
                        }

                    } catch (exc: IllegalStateException) {
                    }
                }

                else -> {
                    tryNext()
                }
            }
        }

        // shows an already loaded interstitial if any; otherwise starts loading from the first network
        fun showPrecached() {
            // Checks tags in order and stops at the first network holding a ready ad.
            index ++

            if (index < tags.size) {
                val tag = tags[index]

                try {
                    when(tag.network) {
                        "admob" -> {
                            // An AdMob ad counts as ready when it exists and reports isLoaded;
                            // anything else recurses to the next tag.
                            if (precachedSpot.admobAd != null && precachedSpot.admobAd !!.isLoaded) {
                                val bundle = Bundle()
                                bundle.putString("network", tag.network)
                                bundle.putBoolean("precached", true)
                                bundle.putString("spot", adspot)

                                analytics?.logEvent("interstitial_shown", bundle)

                                precachedSpot.admobAd !!.show()
                            }else{
                                showPrecached()
                            }
                        }

                        "fb" -> {
                            // An Audience Network ad must be loaded and also not invalidated,
                            // since a loaded ad can expire.
                            if (precachedSpot.fbAd != null && precachedSpot.fbAd !!.isAdLoaded && !precachedSpot.fbAd !!.isAdInvalidated) {
                                val bundle = Bundle()
                                bundle.putString("network", tag.network)
                                bundle.putBoolean("precached", true)
                                bundle.putString("spot", adspot)

                                analytics?.logEvent("interstitial_shown", bundle)

                                precachedSpot.fbAd !!.show()
                            }else{
                                showPrecached()
                            }
                        }

                        else -> {
                            showPrecached()
                        }
                    }
                }catch(e : Exception){
                    // A failed show is logged with the network name, and the scan continues with
                    // the next tag.
                    Log.e(this@AdManager.tag, "${tag.network} error showing precached: $e")
                    showPrecached()
                }
                // Returns once this tag has been handled, whether it showed an ad or recursed.
                return
            }

            Log.i(tag, "no precache @ interstitial ad")
            // Example: with tags [admob, fb] and nothing ready, indexes 0 and 1 are skipped, the
            // index returns to -1, and tryNext loads admob live first.
            index = - 1
            tryNext()
        }

        // Entry point: always try a cached ad before any live load.
        showPrecached()
    }

    /**
     * Creates the spot's holder on first use and returns the same instance afterwards, so the
     * non-null assertion holds.
     */
    private fun getSpotHolder(adspot: String) : InterstitialHolder {
        if (!precachedSpots.containsKey(adspot)) {
            precachedSpots[adspot] = InterstitialHolder()
        }
        return precachedSpots[adspot]!!
    }

    /**
     * Builds the shared AdMob native loader only when none exists, so its placement id comes from
     * the first AdMob tag that reaches here after creation or destroyAds.
     */
    private fun buildAdLoader(activity: Activity, tag: AdConfig.AdNetworkTag) {
        this.initMobileAdsOn(activity)

        if(adLoader == null) {
            adLoader = AdLoader.Builder(activity, tag.placementId)
                    .forUnifiedNativeAd { ad : UnifiedNativeAd ->
                        this.unifiedNativeAd = ad
                        // The ad is stored before onLoaded runs, so the callback can read it from
                        // unifiedNativeAd.
                        this.onLoaded?.invoke()
                    }
                    .withAdListener(object : AdListener() {
                        override fun onAdFailedToLoad(er : Int) {
                            try {
                                // Failures are forwarded to whatever onFailed holds at that
                                // moment; if it is null, nothing advances.
                                onFailed?.invoke()
                            } catch (e: Exception) {
                                Log.i(this@AdManager.tag, "error: $e")
                            }
                        }

                        override fun onAdClicked() {
                        }

                        override fun onAdImpression() {
                        }
                    }).build()
        }
    }

    /**
     * Fills the given container with a banner from the "banner" spot. It tries each tag in turn
     * and clears the container if none fills.
     */
    fun showBanner(context: Context, activity: Activity, view: LinearLayout, useGeoIP : Boolean) {
        AdConfig.loadConfigs(context)

        if (!AdConfig.configs.containsKey("banner")) {
            return
        }
        if (!AdConfig.configs["banner"]!!.isEnabled) {
            return
        }
        var index = - 1
        val tags = AdConfig.configs["banner"]!!.tags

        fun tryNext() {
            index ++
            try {
                if (index >= tags.size) {
                    Log.i(tag, "no fill @ banner ads")
                    // On total no-fill the container is emptied, so no stale or failed banner
                    // stays visible.
                    view.removeAllViews()
                    analytics?.logEvent("banner_no_fill", Bundle())
                    return
                }

                val tag = tags[index]

                Log.i(this@AdManager.tag, "choosing ${tag.network} for banner")

                when(tag.network) {
                    "admob" -> {
                        // Clears the container so that only the banner being tried is attached.
                        view.removeAllViews()

                        this.initMobileAdsOn(activity)

                        // The same AdMob AdView is reused across calls, and its size and unit id
                        // are assigned on every attempt.
                        if(adView == null){
                            adView = AdView(activity)
                        }

                        adView !!.adSize = AdSize.SMART_BANNER
                        adView !!.adUnitId = tag.placementId

                        adView !!.adListener = object : AdListener() {
                            override fun onAdFailedToLoad(err: Int) {
                                try {
                                    Log.i(this@AdManager.tag, "admob banner no fill")
                                    activity.runOnUiThread {
                                        tryNext()
                                    }
                                }catch(e : Exception){
                                    Log.i(this@AdManager.tag, "error: $e")
                                }
                            }

                            override fun onAdClicked() {
                            }

                            override fun onAdImpression() {
                            }

                        }

                        // The view is attached before loading, so it occupies the container while
                        // the request runs.
                        view.addView(adView)

                        val adRequest = buildAdRequest(useGeoIP, tag.extra)
                        adView !!.loadAd(adRequest)
                    }

                    "fb" -> {
                        view.removeAllViews()

                        this.initAudienceNetwork(activity)

                        // Defaults to height 50, but the resource check switches to 90 when
                        // isTablet is false. Example: a device where isTablet is false and extra
                        // is empty gets BANNER_HEIGHT_90.
                        var adSize : com.facebook.ads.AdSize = com.facebook.ads.AdSize.BANNER_HEIGHT_50

                        if(!context.resources.getBoolean(R.bool.isTablet)){
                            adSize = com.facebook.ads.AdSize.BANNER_HEIGHT_90
                        }

                        // A recognised extra overrides the default size, whatever the device;
                        // other values keep the default.
                        when(tag.extra){
                            "90" -> adSize = com.facebook.ads.AdSize.BANNER_HEIGHT_90
                            "250" -> adSize = com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250
                            "interstitial" -> adSize = com.facebook.ads.AdSize.INTERSTITIAL
                        }

                        // Created only once, so the size chosen on later calls is not applied to
                        // an existing banner view.
                        if(fbBannerView == null){
                            fbBannerView = com.facebook.ads.AdView(activity, tag.placementId, adSize)
                        }

                        fbBannerView !!.setAdListener(object : com.facebook.ads.AdListener {
                            override fun onError(ad: Ad, adError: AdError) {
                                try {
                                    Log.i(this@AdManager.tag, "fb banner no fill")
                                    activity.runOnUiThread {
                                        tryNext()
                                    }
                                }catch(e : Exception){
                                    Log.i(this@AdManager.tag, "error: $e")
                                }
                            }

                            override fun onAdLoaded(ad: Ad) {
                            }

                            override fun onAdClicked(ad: Ad) {
                            }

                            override fun onLoggingImpression(ad: Ad) {
                            }

                        })

                        // Attached before loadAd; on error the listener moves on, and the next
                        // attempt's removeAllViews detaches it.
                        view.addView(fbBannerView)
                        // An IllegalStateException from loadAd is swallowed; the waterfall does
                        // not advance in that case.
                        try {
                            fbBannerView !!.loadAd()
                        } catch(exc : IllegalStateException) {
                        }
                    }

                    else -> {
                        tryNext()
                    }
                }
            }catch(e : Exception){
                Log.i(tag, "error: $e")
            }
        }

        tryNext()
    }

    /**
     * Preloads a native ad for the "disconnect_native" spot without rendering it. The loaded ad
     * stays in unifiedNativeAd or fbNativeAd for precacheNativeAd or NativeAdLoader to show later.
     */
    fun showNativeAd(context: Context, activity: Activity) {
        AdConfig.loadConfigs(context)

        if (!AdConfig.configs.containsKey("disconnect_native")) {
            return
        }
        if (!AdConfig.configs["disconnect_native"]!!.isEnabled) {
            return
        }
        var index = - 1

        val tags = AdConfig.configs["disconnect_native"]!!.tags

        fun tryNext() {
            index ++
            try {
                if (index >= tags.size) {
                    Log.i(tag, "no fill @ native ads")
                    return
                }

                val tag = tags[index]

                when(tag.network) {
                    "admob" -> {
                        // After building the loader, an AdMob load starts only if no native ad is
                        // already cached. A success is delivered through onLoaded, which this
                        // method does not set.
                        buildAdLoader(activity, tag)

                        if(unifiedNativeAd == null) {
                            // GeoIP is passed as true, so location targeting depends only on
                            // whether this tag's extra is "geoip".
                            adLoader !!.loadAd(buildAdRequest(true, tag.extra))
                        }
                    }

                    "fb" -> {
                        this.initAudienceNetwork(activity)

                        // A single Audience Network native object is shared with NativeAdLoader
                        // and NativeAdRenderer.
                        if(fbNativeAd == null) {
                            fbNativeAd = NativeAd(activity, tag.placementId)
                        }

                        val nativeAd = fbNativeAd !!

                        nativeAd.setAdListener(object : NativeAdListener {
                            override fun onMediaDownloaded(ad: Ad) {

                            }

                            override fun onError(ad: Ad, adError: AdError) {
                                try {
                                    Log.i(this@AdManager.tag, "no fb native fill")
                                    activity.runOnUiThread {
                                        tryNext()
                                    }
                                }catch(e : Exception){
                                    Log.i(this@AdManager.tag, "error: $e")
                                }
                            }

                            // Loading only logs here; rendering happens later when
                            // precacheNativeAd finds the ad loaded and valid.
                            override fun onAdLoaded(ad: Ad) {
                                Log.i(this@AdManager.tag, "fb native loaded")
                            }

                            override fun onAdClicked(ad: Ad) {
                            }

                            override fun onLoggingImpression(ad: Ad) {
                            }

                        })
                        try {
                            if(nativeAd.isAdLoaded && !nativeAd.isAdInvalidated) {
                            }else{
                                // MediaCacheFlag.ALL asks the SDK to fetch media during the load,
                                // so a later render needs no further download.
                                nativeAd.loadAd(NativeAdBase.MediaCacheFlag.ALL)
                            }

                        } catch(exc : IllegalStateException) {
                        }
                    }

                    else -> {
                        tryNext()
                    }
                }
            }catch(e : Exception){
                Log.i(tag, "error: $e")
            }
        }

        tryNext()
    }

    /**
     * Puts the shared Audience Network native ad into the container. When extra is "orginal" it
     * uses the SDK's template view; for any other extra it uses the card layout.
     */
    private inner class NativeAdRenderer(private val container : LinearLayout, private val activity : Activity) {
        fun renderNative(extra : String, fromUiThread : Boolean = false){
            // Detaches the ad from any view it was registered on before, so it can be registered
            // on the new one.
            fbNativeAd !!.unregisterView()

            // Swaps the container's content for the built view, applying vertical padding, and
            // catches errors so a failed swap only logs.
            val viewReady = {
                adView: View ->
                    val viewShower = {
                        try {
                            container.removeAllViews()
                            // Converts 3 dp to pixels: at density 2.0 this is 6 px, applied to top
                            // and bottom.
                            val paddingYpx = (3 * activity.resources.displayMetrics.density).toInt()
                            container.setPadding(0, paddingYpx, 0, paddingYpx)
                            container.addView(adView)
                            container.invalidate()
                        }catch (e : java.lang.Exception){
                            Log.e(tag, "Error Showing Native: $e")
                        }
                    }
                    if (fromUiThread) {
                        // Callers that pass true have the swap posted through runOnUiThread; with
                        // false the swap runs on the calling thread.
                        activity.runOnUiThread {
                            viewShower()
                        }
                    } else {
                        viewShower()
                    }
            }

            when(extra){
                "orginal" -> {
                    val nativeAdView = NativeAdViewAttributes()
                    nativeAdView.setBackgroundColor(-0xefe9c4)
                    nativeAdView.setTitleTextColor(-0x141101)
                    nativeAdView.setDescriptionTextColor(-0x141101)

                    // The template renderer builds the whole view at HEIGHT_400 with the colours
                    // set above.
                    val adView = com.facebook.ads.NativeAdView.render(activity, fbNativeAd !!, com.facebook.ads.NativeAdView.Type.HEIGHT_400, nativeAdView)

                    viewReady(adView)
                }

                else -> {
                    val nativeAdLayout = NativeAdLayout(activity)
                    // The layout is given match-parent width and wrap-content height before the
                    // card is inflated into it.
                    nativeAdLayout.layoutParams = android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                    val inflater = LayoutInflater.from(activity)

                    val adView = inflater.inflate(R.layout.fb_native_card_style, nativeAdLayout, false)

                    nativeAdLayout.addView(adView)

                    val adChoicesContainer = adView.findViewById<LinearLayout>(R.id.ad_choices_container)
                    // The AdOptionsView is tied to this ad and layout, and it is placed first in
                    // its container after old children are removed.
                    val adOptionsView = com.facebook.ads.AdOptionsView(activity, fbNativeAd, nativeAdLayout)
                    adChoicesContainer.removeAllViews()

                    adChoicesContainer.addView(adOptionsView, 0)

                    val adIconView = adView.findViewById<com.facebook.ads.AdIconView>(R.id.native_ad_icon)
                    val nativeAdTitle = adView.findViewById<TextView>(R.id.native_ad_title)
                    val nativeAdMedia = adView.findViewById<com.facebook.ads.MediaView>(R.id.native_ad_media)
                    val nativeAdSocialContext = adView.findViewById<TextView>(R.id.native_ad_social_context)
                    val nativeAdBody = adView.findViewById<TextView>(R.id.native_ad_body)
                    val sponsoredLabel = adView.findViewById<TextView>(R.id.native_ad_sponsored_label)
                    val nativeAdCallToAction = adView.findViewById<Button>(R.id.native_ad_call_to_action)

                    nativeAdTitle.text = fbNativeAd !!.advertiserName
                    nativeAdBody.text = fbNativeAd !!.adBodyText
                    nativeAdSocialContext.text = fbNativeAd !!.adSocialContext
                    // INVISIBLE rather than GONE keeps the button's space when the ad has no call
                    // to action.
                    nativeAdCallToAction.visibility = if (fbNativeAd !!.hasCallToAction()) View.VISIBLE else View.INVISIBLE
                    nativeAdCallToAction.text = fbNativeAd !!.adCallToAction
                    sponsoredLabel.text = fbNativeAd !!.sponsoredTranslation

                    // Only these views respond to clicks; the button is included only when the ad
                    // has a call to action.
                    val clickableViews = java.util.ArrayList<View>()
                    clickableViews.add(nativeAdTitle)
                    if(fbNativeAd !!.hasCallToAction()) {
                        clickableViews.add(nativeAdCallToAction)
                    }
                    clickableViews.add(nativeAdBody)
                    clickableViews.add(nativeAdSocialContext)
                    clickableViews.add(nativeAdMedia)
                    try {
                        // The layout is shown only after registration succeeds; if registration
                        // throws, the container keeps its old content.
                        fbNativeAd !!.registerViewForInteraction(adView, nativeAdMedia, adIconView, clickableViews)

                        viewReady(nativeAdLayout)
                    }catch(e : Exception){
                        Log.e(tag, "error registering fb native: $e")
                    }
                }
            }
        }
    }

    /**
     * Loads and shows a native ad live by walking the spot's tags with its own index, separate
     * from any caller's index.
     */
    private inner class NativeAdLoader(private val tags : List<AdConfig.AdNetworkTag>, private val activity : Activity, private val renderer : NativeAdRenderer, private val container : LinearLayout) {
        private var index = - 1

        /**
         * Advances to the next tag. On exhaustion it logs "native_no_fill" and stops.
         */
        fun tryNextAd() {
            index ++
            if (index >= tags.size) {
                Log.i(tag, "no fill @ native ads")

                analytics?.logEvent("native_no_fill", Bundle())

                return
            }

            val tag = tags[index]

            when(tag.network) {
                "admob" -> {
                    // Shares the one AdLoader with showNativeAd; its callbacks now point at this
                    // walk.
                    buildAdLoader(activity, tag)

                    val admobAction = AdmobPrecachedAction(tag)

                    // With no cached ad, both callbacks are rewired and a load starts. Success
                    // runs AdmobPrecachedAction and failure moves to the next tag. A cached ad is
                    // shown at once instead.
                    if(unifiedNativeAd == null) {
                        onLoaded = {
                            admobAction.tryNextAd()
                        }

                        onFailed = {
                            tryNextAd()
                        }

                        adLoader !!.loadAd(buildAdRequest(true, tag.extra))
                    }else{
                        admobAction.tryNextAd()
                    }
                }

                "fb" -> {
                    initAudienceNetwork(activity)

                    if(fbNativeAd == null) {
                        fbNativeAd = NativeAd(activity, tag.placementId)
                    }

                    // The shared object may already have been loaded by showNativeAd; the listener
                    // set below replaces the one set there.
                    val nativeAd = fbNativeAd!!

                    nativeAd.setAdListener(object : NativeAdListener {
                        override fun onMediaDownloaded(ad: Ad) {

                        }

                        override fun onError(p0: Ad, adError: AdError) {
                            try {
                                Log.i(this@AdManager.tag, "no fb native fill")
                                activity.runOnUiThread {
                                    tryNextAd()
                                }
                            }catch(e : Exception){
                                Log.i(this@AdManager.tag, "error: $e")
                            }
                        }

                        // Rendering is posted to the UI thread, and renderNative is told so
                        // through fromUiThread.
                        override fun onAdLoaded(ad: Ad) {
                            try {
                                activity.runOnUiThread {
                                    try {
                                        val bundle = Bundle()
                                        bundle.putString("network", tag.network)
                                        bundle.putBoolean("precached", false)

                                        analytics?.logEvent("native_shown", bundle)
                                    }catch(e : Exception){
                                    }

                                    try {
                                        // Renders in the style named by this tag's extra.
                                        renderer.renderNative(tag.extra, true)
                                    } catch (e: java.lang.Exception) {
                                        Log.e(this@AdManager.tag, "cant show fb native $e")
                                    }
                                }
                            }catch(e : java.lang.Exception){
                                Log.e(this@AdManager.tag, "cant show fb native $e")
                            }
                        }

                        override fun onAdClicked(p0: Ad) {
                        }

                        override fun onLoggingImpression(p0: Ad) {
                        }

                    })
                    try {
                        // An ad that is already loaded and valid starts no load, so onAdLoaded
                        // does not fire and this path renders nothing.
                        if(nativeAd.isAdLoaded && !nativeAd.isAdInvalidated) {
                            //DO NOTHING
                        }else{
                            // MediaCacheFlag.NONE starts the load without asking the SDK to fetch
                            // media first.
                            nativeAd.loadAd(NativeAdBase.MediaCacheFlag.NONE)
                        }

                    } catch(exc : IllegalStateException) {
                        Log.e(this@AdManager.tag, "fb native error $exc")
                    }
                }

                else -> {
                    tryNextAd()
                }
            }
        }

        /**
         * Shows the cached AdMob native ad in a TemplateView and logs it as precached.
         */
        private inner class AdmobPrecachedAction(private val tag : AdConfig.AdNetworkTag) {
            fun tryNextAd() {
                // Takes the ad and clears the field, so each ad is shown once and the next request
                // starts a new load.
                val precachedNative = unifiedNativeAd
                unifiedNativeAd = null
                precachedNative?.let {
                    activity.runOnUiThread {
                        try {
                            container.removeAllViews()
                            // 5 dp of vertical padding; at density 3.0 this is 15 px.
                            val paddingYpx = (5 * activity.resources.displayMetrics.density).toInt()
                            container.setPadding(0, paddingYpx, 0, paddingYpx)

                            // Inflated without a parent and cast to TemplateView; a different root
                            // type throws ClassCastException, which is caught and logged.
                            val adView = activity.layoutInflater.inflate(R.layout.google_native_small_style, null) as TemplateView

                            adView.setNativeAd(it)

                            container.addView(adView)
                            container.invalidate()
                        } catch (e: java.lang.Exception) {
                            Log.e(this@AdManager.tag, "admob native err: $e")
                        }
                    }

                    // Logged on the calling thread, whether or not the posted UI work succeeds.
                    val bundle = Bundle()
                    bundle.putString("network", tag.network)
                    bundle.putBoolean("precached", true)

                    analytics?.logEvent("native_shown", bundle)
                }
            }
        }
    }

    /**
     * Shows a native ad for the "disconnect_native" spot. It first looks for an Audience Network
     * ad that is already loaded and valid; if none is found, it hands over to NativeAdLoader to
     * load one live.
     */
    fun precacheNativeAd(view: LinearLayout, context: Context, activity: Activity) {
        AdConfig.loadConfigs(context)

        if (!AdConfig.configs.containsKey("disconnect_native")) {
            return
        }
        if (!AdConfig.configs["disconnect_native"]!!.isEnabled) {
            return
        }
        var index = - 1

        val tags = AdConfig.configs["disconnect_native"]!!.tags

        val renderer = NativeAdRenderer(view, activity)
        val loader = NativeAdLoader(tags, activity, renderer, view)

        fun tryNext() {
            index ++
            if (index >= tags.size) {
                Log.i(tag, "no precache @ native ad")

                // Resets only this function's index; NativeAdLoader keeps its own index, which
                // starts at -1.
                index = - 1
                loader.tryNextAd()
                return
            }

            val tag = tags[index]

            when (tag.network) {
                "fb" -> {
                    // Only fb tags are checked for a cached ad. Example: with tags [admob, fb] and
                    // a valid fbNativeAd, index 0 is skipped and index 1 renders.
                    if (fbNativeAd != null && fbNativeAd !!.isAdLoaded && !fbNativeAd !!.isAdInvalidated) {
                        val bundle = Bundle()
                        bundle.putString("network", tag.network)
                        bundle.putBoolean("precached", true)

                        analytics?.logEvent("native_shown", bundle)

                        // fromUiThread defaults to false, so the container is changed directly on
                        // the calling thread.
                        renderer.renderNative(tag.extra)
                    }else{
                        tryNext()
                    }
                }

                else -> {
                    // AdMob tags and unknown networks are skipped here, so a cached AdMob native
                    // ad is shown only through NativeAdLoader.
                    tryNext()
                }
            }
        }

        tryNext()
    }
}
