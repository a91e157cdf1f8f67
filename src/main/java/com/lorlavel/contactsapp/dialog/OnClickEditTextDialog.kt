/*
 * A callback that receives the text confirmed in an input dialog.
 */
package com.lorlavel.contactsapp.dialog

interface OnClickEditTextDialog {
    fun onClick(text: String)
}
