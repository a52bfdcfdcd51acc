package com.lorvevel.francevpn.pager

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.lorvevel.francevpn.R

class PageTransformer : ViewPager.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        val pageWidth = page.width
        // Example: position 0.5 on a 1000 px page gives 500, so the description moves up by 250.
        val parallaxAmount = position * pageWidth
        val parallaxOutQuick = -parallaxAmount / 2

        // Keep the absolute offset within 1.
        var positionAbs = Math.abs(position)
        if (positionAbs > 1) {
            positionAbs %= 1
        }

        // If we are not in a pass state don't do anything.
        if (position <= -1.0f || position >= 1.0f) {
            return
        } else if (position == 0.0f) {
            // Page is at rest; nothing to change.
        } else {
            // Only pages partly on screen are changed; every page layout needs a description view.
            val description = page.findViewById<View>(R.id.description)

            description.translationY = parallaxOutQuick

            // Fade out each as they get swiped.
            val alpha = 1.0f - positionAbs
            description.alpha = alpha
        }
    }
}
