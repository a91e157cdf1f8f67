/*
 * Callback that reports whether a VCF save succeeded, with its size and path.
 */
package com.lorlavel.contactsapp.listener

interface OnSaveVcfFileListener {
    fun onSaveVcfFile(isSaveFileSuccess: Boolean, size: Int, path: String)
}
