/*
 * Callback with no arguments that signals that a write finished.
 */
package com.lorlavel.contactsapp.listener

interface OnWriteContactUriToFileListener {
    fun onWriteCompleted()
}
