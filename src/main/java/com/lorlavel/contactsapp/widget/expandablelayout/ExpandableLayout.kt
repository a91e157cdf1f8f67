package com.lorlavel.contactsapp.widget.expandablelayout

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Container that shows its content when expanded and is gone when collapsed; it starts collapsed.
 * The change fades only when asked to and the view is on screen; a view not attached (e.g. a row
 * being bound before it is shown) changes at once.
 */
class ExpandableLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    var isExpanded = false
        private set

    init {
        visibility = GONE
    }

    fun expand(animate: Boolean = true) {
        isExpanded = true
        animate().cancel()
        val fade = animate && isAttachedToWindow && visibility != VISIBLE
        alpha = if (fade) 0f else 1f
        visibility = VISIBLE
        if (fade) animate().alpha(1f).setDuration(ANIMATION_DURATION).start()
    }

    fun collapse(animate: Boolean = true) {
        isExpanded = false
        animate().cancel()
        if (animate && isAttachedToWindow && visibility == VISIBLE) {
            animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction {
                if (!isExpanded) visibility = GONE
            }.start()
        } else {
            visibility = GONE
        }
    }

    companion object {
        private const val ANIMATION_DURATION = 200L
    }
}
