// Stand-in for the Google Mobile Ads SDK's native ad (com.google.android.gms:play-services-ads).
package com.google.android.gms.ads.formats

class UnifiedNativeAd(headline: String?, body: String?, callToAction: String?) {
    var headline = headline
        private set
    var body = body
        private set
    var callToAction = callToAction
        private set

    fun destroy() {
        headline = null
        body = null
        callToAction = null
    }
}
