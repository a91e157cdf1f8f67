/*
 * Builds a phone keypad in code: the init block cuts the key string into rows of three buttons,
 * and each button's click forwards its action code to whichever listener is set when the click
 * happens.
 */
package com.lorlavel.contactsapp.dialog.keypad

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.Button
import android.widget.LinearLayout

/**
 * Phone keypad of four rows: 1 2 3, 4 5 6, 7 8 9, * 0 #. A key press reports its digit 0..9, 10 for
 * "*" or 11 for "#".
 */
class MaterialNumberpad @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    interface OnNumpadClickListener {
        fun onNumpadClick(action: Int)
    }

    private var onNumpadClickListener: OnNumpadClickListener? = null

    init {
        orientation = VERTICAL
        // Twelve characters in chunks of three give the four rows, so changing KEYS changes the
        // layout and the action codes together.
        KEYS.chunked(3).forEach { rowKeys ->
            val row = LinearLayout(context)
            rowKeys.forEach { key ->
                val action = when (key) {
                    '*' -> 10
                    '#' -> 11
                    else -> key - '0'
                }
                // Width 0 with weight 1 shares each row's width equally among its three buttons.
                row.addView(Button(context, null, android.R.attr.borderlessButtonStyle).apply {
                    text = key.toString()
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
                    // The listener is read at each click, so one set after construction takes
                    // effect, and clearing it with null makes clicks do nothing.
                    setOnClickListener { onNumpadClickListener?.onNumpadClick(action) }
                }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }
            addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    fun setOnNumpadClickListener(listener: OnNumpadClickListener?) {
        onNumpadClickListener = listener
    }

    companion object {
        private const val KEYS = "123456789*0#"
    }
}
