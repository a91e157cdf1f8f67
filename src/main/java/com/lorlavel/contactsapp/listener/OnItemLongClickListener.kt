/*
 * Callback that receives the position of a long-pressed item.
 */
package com.lorlavel.contactsapp.listener

interface OnItemLongClickListener {
    fun onItemLongClick(position: Int)
}
