/*
 * Deletes the given contact ids on a background thread and reports the outcome to an optional
 * listener on the main thread, passing the ids and the dialog flag back unchanged.
 */
package com.lorlavel.contactsapp.asynctask

import android.content.ContentResolver
import android.os.AsyncTask

import com.lorlavel.contactsapp.controller.ContactsQuery
import com.lorlavel.contactsapp.listener.OnDeleteContactsListener

import java.lang.ref.WeakReference

class DeleteContactsTask(
    private val mContentResolver: WeakReference<ContentResolver?>,
    private val mListener: OnDeleteContactsListener?,
    private val contactIds: List<String>,
    private val isDismissProgressDialog: Boolean
) : AsyncTask<Unit, Void, Boolean>() {

    override fun doInBackground(vararg params: Unit): Boolean {
        // The resolver is held weakly and may already be gone, in which case get() passes null on
        // to the query.
        return ContactsQuery.deleteContactByIds(mContentResolver.get(), contactIds.toTypedArray())
    }

    override fun onPostExecute(result: Boolean) {
        super.onPostExecute(result)
        mListener?.onContactsDeleted(result, contactIds, isDismissProgressDialog)
    }
}
