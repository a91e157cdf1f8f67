/*
 * Shows a fixed-width popup menu below an anchor view, aligned to its right edge. The menu is
 * inflated from a layout and drawn on a rounded single-color background. The window is built once
 * in the constructor, then callers wire item clicks and hide items by id before calling show.
 */
package com.lorlavel.contactsapp.widget

import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.core.content.ContextCompat
import com.lorlavel.contactsapp.R

class PopupWindowManager(
    context: Context,
    rootLayout: View,
    popupLayout: Int,
    popupRootId: Int
) {
    companion object {
        private const val POPUP_WIDTH = R.dimen._160sdp
    }
    
    private val mPopupWindow: PopupWindow
    private val mLayout: View
    
    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With a non-null root, inflate attaches the new views to that root and returns it, and
        // later item lookups search whatever view this returns.
        mLayout = inflater.inflate(popupLayout, rootLayout.findViewById<ViewGroup>(popupRootId))
        
        val width = context.resources.getDimensionPixelOffset(POPUP_WIDTH)
        // Width is fixed and height wraps the content, and the true argument makes the window
        // focusable.
        mPopupWindow = PopupWindow(mLayout, width, WindowManager.LayoutParams.WRAP_CONTENT, true)
        mPopupWindow.setBackgroundDrawable(RoundedDrawable(
            ContextCompat.getColor(context, R.color.popup_background),
            context.resources.getDimensionPixelOffset(R.dimen.popup_radius)
        ))
        mPopupWindow.isOutsideTouchable = true
    }
    
    fun setOnMenuItemClickListener(itemIds: IntArray, onClickListener: View.OnClickListener) {
        for (itemId in itemIds) {
            val view = mLayout.findViewById<View>(itemId)
            view?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The popup is dismissed before the caller's listener runs.
                    dismiss()
                    onClickListener.onClick(v)
                }
            })
        }
    }
    
    fun show(v: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mPopupWindow.showAsDropDown(v, 0, 0, Gravity.END)
        } else {
            // Shifts the drop-down so the right edges line up: a 300px anchor and a 200px popup
            // give an x offset of 100.
            mPopupWindow.showAsDropDown(v, v.width - mPopupWindow.width, 0)
        }
    }
    
    fun dismiss() {
        mPopupWindow.apply {
            if (isShowing) {
                dismiss()
            }
        }
    }
    
    fun hideMenu(itemIds: IntArray) {
        for (itemId in itemIds) {
            val view = mLayout.findViewById<View>(itemId)
            // GONE removes the item from layout, so the popup shrinks around the remaining items.
            view?.visibility = View.GONE
        }
    }
}
