/*
 * One onboarding page whose layout and background color come from arguments set by newInstance.
 * onCreate reads them, and onCreateView, which runs after it, picks the welcome, features or final
 * layout from the page number.
 */
package com.lorvevel.francevpn.pager

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.lorvevel.francevpn.R

class IntroPageFragment : Fragment() {


    private var page = 0
    private var backgroundColor = 0
    private val cache: HashMap<Any, Any>? = null

    /**
     * Clears the view cache.
     */
    fun clearCache() {
        cache?.clear()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Any page number other than 0 or 1, including a negative one, shows the final layout.
        val layout = when (page) {
            0 -> R.layout.fragment_intro_page_welcome
            1 -> R.layout.fragment_intro_page_features
            else -> R.layout.fragment_intro_page_final
        }
        val v = activity!!.layoutInflater
            .inflate(layout, container, false)
        // The page number is stored as the view's tag, so code holding only the view can tell
        // which page it shows.
        v.tag = page
        v.setBackgroundColor(backgroundColor)

        return v
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments!! throws if the fragment was not created through newInstance, for example with
        // the plain constructor.
        backgroundColor = arguments!!.getInt(backgroundColorKey)
        page = arguments!!.getInt(pageKey)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    companion object {

        private const val backgroundColorKey = "backgroundColor"

        private const val pageKey = "page"

        /**
         * @param backgroundColor The background color.
         * @param pageNumber      The page number.
         * @return A new instance of this fragment.
         */
        fun newInstance(backgroundColor: Int, pageNumber: Int): IntroPageFragment {
            val fragment = IntroPageFragment()
            val arguments = Bundle()
            arguments.putInt(backgroundColorKey, backgroundColor)
            arguments.putInt(pageKey, pageNumber)
            fragment.arguments = arguments
            return fragment
        }
    }
}
