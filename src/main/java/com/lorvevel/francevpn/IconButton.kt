/*
 * Draws a Button whose centered label is shifted right to make room for a bitmap icon painted just
 * left of it. The styled attributes margin, iconSize and icon are read once at construction, and a
 * set icon also creates the Paint and a source Rect covering the whole bitmap. onDraw translates
 * the canvas, lets Button draw its text, then draws the icon scaled into an iconSize square.
 */
package com.lorvevel.francevpn

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.Button

class IconButton : Button {
    private var icon: Bitmap? = null
    private var paint: Paint? = null
    private var rectSrc: Rect? = null
    private var margin: Int = 0
    private var iconSize: Int = 0

    /**
     * No attributes are read here, so icon stays null and the button draws like a plain one,
     * shifted by (0 + 0) / 2 = 0.
     */
    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initAttributes(context, attrs)
    }

    private fun initAttributes(context: Context, attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.IconButton)
        val count = typedArray.indexCount
        // Only attributes set on the view appear in this index list; unset ones keep 0 or null.
        for (i in 0..count - 1) {
            val attr = typedArray.getIndex(i)
            when (attr) {
                R.styleable.IconButton_margin -> this.margin = typedArray.getDimensionPixelSize(attr, 0)
                R.styleable.IconButton_iconSize -> this.iconSize = typedArray.getDimensionPixelSize(attr, 0)
                R.styleable.IconButton_icon -> this.icon = toBitmap(typedArray.getDrawable(attr))
                else -> {
                }
            }
        }
        typedArray.recycle()
        if (icon != null) {
            paint = Paint()
            rectSrc = Rect(0, 0, icon!!.width, icon!!.height)
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Moves the text right by half of the icon plus its gap, so text and icon together stay
        // centered. With iconSize 48 and margin 16 the text moves 32 px.
        val moveX = (iconSize + margin) / 2
        canvas.save()
        canvas.translate(moveX.toFloat(), 0f)
        super.onDraw(canvas)
        // A failure while drawing the icon is ignored so the text is still shown and restore below
        // still runs.
        try {
            if (icon != null) {
                // the icon is drawn left of the centered text
                val textWidth = getPaint().measureText(text.toString())
                // Coordinates are in the translated space: half the width minus half the text
                // width, minus the icon and its margin; y centres the icon vertically.
                val x = (width / 2f - textWidth / 2f - iconSize - margin).toInt()
                val y = height / 2 - iconSize / 2
                canvas.drawBitmap(icon, rectSrc, Rect(x, y, x + iconSize, y + iconSize), paint)
            }
        } catch (ignore: Exception) {
        }

        // Undoes the translate made after save, so drawing after onDraw is not shifted.
        canvas.restore()
    }

    companion object {

        /**
         * Returns a BitmapDrawable's own bitmap directly; any other drawable is rendered at its
         * intrinsic size into a new ARGB_8888 bitmap.
         */
        fun toBitmap(drawable: Drawable?): Bitmap {
            if (drawable is BitmapDrawable) {
                return drawable.bitmap
            }
            val bitmap = Bitmap.createBitmap(drawable!!.intrinsicWidth,
                    drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap

        }
    }

}
