@file:JvmName("ContactObserverKt")

package com.lorlavel.contactsapp.controller

/**
 * Message `what` value sent by ContactObserver when contacts change.
 */
const val MESSAGE_CHANGED_CONTACT = 100
