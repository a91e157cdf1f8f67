/*
 * Fills its bounds with a single-color rounded rectangle whose corner radius is in pixels. The
 * paint is configured once in init and reused on every draw.
 */
package com.lorlavel.contactsapp.widget

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

class RoundedDrawable(color: Int, private val radius: Int) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas) {
        // The rectangle starts at the origin with the bounds' size, ignoring their left and top
        // offset.
        val shapeRect = RectF(0f, 0f, bounds.width().toFloat(), bounds.height().toFloat())
        canvas.drawRoundRect(shapeRect, radius.toFloat(), radius.toFloat(), paint)
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    init {
        paint.color = color
        paint.style = Paint.Style.FILL
    }
}
