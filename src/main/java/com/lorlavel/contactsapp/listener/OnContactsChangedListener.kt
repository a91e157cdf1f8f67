/*
 * Callback with no arguments that signals only that contacts changed.
 */
package com.lorlavel.contactsapp.listener

interface OnContactsChangedListener{
    fun onContactsChanged()
}
