/*
 * Callback that receives the position of a clicked item.
 */
package com.lorlavel.contactsapp.listener

interface OnItemClickListener {
    fun onItemClick(position: Int)
}
