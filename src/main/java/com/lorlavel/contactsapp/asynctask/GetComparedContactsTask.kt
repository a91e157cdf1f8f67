/*
 * Loads the compared phone contacts from ContactsQuery off the main thread and delivers the list
 * to the listener once the load finishes.
 */
package com.lorlavel.contactsapp.asynctask

import android.content.ContentResolver
import android.os.AsyncTask

import com.lorlavel.contactsapp.controller.ContactsQuery
import com.lorlavel.contactsapp.listener.OnContactsLoadedListener
import com.lorlavel.contactsapp.mvp.model.Contact

import java.lang.ref.WeakReference

class GetComparedContactsTask(
    private val mContentResolver: WeakReference<ContentResolver?>,
    private val mListener: OnContactsLoadedListener
) : AsyncTask<Void, Void, List<Contact>>() {

    override fun doInBackground(vararg params: Void?): List<Contact> {
        // The weakly held resolver may already be gone, in which case null is passed on to the
        // query.
        return ContactsQuery.getComparedPhoneContacts(mContentResolver.get())
    }

    override fun onPostExecute(contactList: List<Contact>) {
        mListener.onLoaded(contactList)
    }
}
