/*
 * Passes each content-change notification to the handler as one empty MESSAGE_CHANGED_CONTACT
 * message; the Uri overload reaches the one-argument onChange through the platform's default, so
 * both paths send it.
 */
@file:JvmName("ContactObserverKt")

package com.lorlavel.contactsapp.controller

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler

const val MESSAGE_CHANGED_CONTACT = 100

class ContactObserver(private val handler: Handler) : ContentObserver(handler) {

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        super.onChange(selfChange, null)
    }

    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)
        handler.sendEmptyMessage(MESSAGE_CHANGED_CONTACT)
    }
}
