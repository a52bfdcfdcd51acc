package com.lorvevel.francevpn

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.formats.UnifiedNativeAd

/**
 * Root of google_native_small_style: shows a native ad's headline, body and call to action.
 */
class TemplateView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * The views are looked up on each call, so this works only once the layout's children are
     * inflated.
     */
    fun setNativeAd(ad: UnifiedNativeAd) {
        findViewById<TextView>(R.id.native_headline).text = ad.headline
        findViewById<TextView>(R.id.native_body).text = ad.body
        findViewById<Button>(R.id.native_call_to_action).text = ad.callToAction
    }
}
