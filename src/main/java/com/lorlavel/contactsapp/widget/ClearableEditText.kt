package com.lorlavel.contactsapp.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatEditText

/**
 * Edit text with a clear icon at its end; touching the icon empties the text.
 */
class ClearableEditText : AppCompatEditText {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    private fun init() {
        setCompoundDrawablesRelativeWithIntrinsicBounds(
            null, null, context.getDrawable(android.R.drawable.ic_menu_close_clear_cancel), null
        )
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The end padding area holds the icon: on the right, or on the left for right-to-left text.
        if (event.action == MotionEvent.ACTION_UP && compoundDrawablesRelative[2] != null) {
            val onIcon = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) event.x <= totalPaddingEnd
            else event.x >= width - totalPaddingEnd
            if (onIcon) {
                setText("")
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
