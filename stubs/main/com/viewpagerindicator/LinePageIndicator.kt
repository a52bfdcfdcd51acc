// Stand-in for ViewPagerIndicator's LinePageIndicator (com.viewpagerindicator), for androidx's ViewPager.
package com.viewpagerindicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

/** One line per page of the pager's adapter, the current page's line dark, the others light. */
class LinePageIndicator(context: Context, attrs: AttributeSet?) : View(context, attrs), ViewPager.OnPageChangeListener {
    private var pager: ViewPager? = null
    var currentPage = 0
        private set
    private val lineWidth = 12 * resources.displayMetrics.density
    private val gap = 4 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 3 * resources.displayMetrics.density }

    fun setViewPager(viewPager: ViewPager) {
        pager?.removeOnPageChangeListener(this)
        pager = viewPager
        viewPager.addOnPageChangeListener(this)
        currentPage = viewPager.currentItem
        invalidate()
    }

    override fun onPageSelected(position: Int) {
        currentPage = position
        invalidate()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = (paint.strokeWidth + paddingTop + paddingBottom).toInt()
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val count = pager?.adapter?.count ?: return
        var x = (width - count * lineWidth - (count - 1) * gap) / 2
        val y = paddingTop + (height - paddingTop - paddingBottom) / 2f
        for (i in 0 until count) {
            // The colours are fixed here, whereas the library takes the selected and unselected
            // colours from attributes or setters.
            paint.color = if (i == currentPage) Color.DKGRAY else Color.LTGRAY
            canvas.drawLine(x, y, x + lineWidth, y, paint)
            x += lineWidth + gap
        }
    }
}
