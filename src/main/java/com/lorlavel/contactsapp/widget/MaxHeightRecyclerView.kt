package com.lorlavel.contactsapp.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.lorlavel.contactsapp.R

/**
 * RecyclerView whose height is capped by the first attribute of the
 * maxHeightScrollView styleable; behaves like wrap_content below that height.
 */
class MaxHeightRecyclerView : RecyclerView {
    /**
     * 0 means no cap, and onMeasure then passes the parent's spec through.
     */
    private var mMaxHeight = 0

    constructor(context: Context) : super(context)
    /**
     * Only constructors that receive attrs read the cap, so a view built in code has none.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initialize(context, attrs)
    }

    private fun initialize(context: Context, attrs: AttributeSet) {
        val a = context.obtainStyledAttributes(
            attrs,
            R.styleable.maxHeightScrollView
        )
        // The current value is the fallback when the attribute is absent.
        mMaxHeight = a.getLayoutDimension(R.styleable.maxHeightScrollView_maxHeight, mMaxHeight)
        a.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // AT_MOST lets the list wrap its content below the cap. It replaces the parent's height
        // spec, so the parent's own limit is not applied.
        super.onMeasure(
            widthMeasureSpec, if (mMaxHeight > 0) View.MeasureSpec.makeMeasureSpec(
                mMaxHeight,
                View.MeasureSpec.AT_MOST
            ) else heightMeasureSpec
        )
    }
}
