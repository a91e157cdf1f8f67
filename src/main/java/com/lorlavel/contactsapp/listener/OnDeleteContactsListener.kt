/*
 * Callback that reports a deletion's result, the contact ids involved and a dismiss flag.
 */
package com.lorlavel.contactsapp.listener

interface OnDeleteContactsListener{
    fun onContactsDeleted(result: Boolean, contactIds: List<String>, isDismissProgressDialog: Boolean)
}
