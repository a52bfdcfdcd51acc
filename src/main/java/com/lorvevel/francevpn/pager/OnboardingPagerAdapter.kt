/*
 * Supplies the three onboarding pages, building each IntroPageFragment with its position as page
 * number and a per-page background color.
 */
package com.lorvevel.francevpn.pager

import android.graphics.Color
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class OnboardingPagerAdapter(fm: FragmentManager) :
    FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        // You change the colors here!
        return when (position) {
            0 -> IntroPageFragment.newInstance(Color.parseColor("#f2fafd"), position)
            1 -> IntroPageFragment.newInstance(Color.parseColor("#0edec6"), position)
            2 -> IntroPageFragment.newInstance(Color.parseColor("#0398f0"), position)
            else -> IntroPageFragment.newInstance(Color.parseColor("#0398f0"), position)
        }
    }

    override fun getCount(): Int {
        // The pager only asks for positions 0 to 2, so it never reaches the else branch in
        // getItem.
        return 3
    }
}
