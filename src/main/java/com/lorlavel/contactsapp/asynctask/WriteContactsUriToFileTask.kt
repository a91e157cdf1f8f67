/*
 * Writes the vCard data of the selected contacts to a given storage path in the background. The
 * listener is told only when every write succeeds.
 */
package com.lorlavel.contactsapp.asynctask

import android.net.Uri
import android.os.AsyncTask
import android.provider.ContactsContract
import com.lorlavel.contactsapp.listener.OnWriteContactUriToFileListener
import com.lorlavel.contactsapp.mvp.model.Contact
import com.lorlavel.contactsapp.mvp.view.ContactsView

class WriteContactsUriToFileTask(
    val view: ContactsView?,
    private val mListener: OnWriteContactUriToFileListener?, private val storagePath: String
) : AsyncTask<List<Contact>, Void, Boolean>() {

    override fun doInBackground(vararg params: List<Contact>): Boolean {
        val list = mutableListOf<Contact>()
        // Only the first list passed to execute is read, and only contacts flagged isSelected are
        // kept.
        params[0].forEach {
            if (it.isSelected) {
                list.add(it)
            }
        }
        var result = true
        list.forEach {
            val uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, it.lookupKey)
            // A null view counts as success. After a failed write, the later contacts are still
            // written.
            if (view?.writeToFile(uri, storagePath) == false) {
                result = false
            }
        }

        return result
    }


    override fun onPostExecute(result: Boolean) {
        super.onPostExecute(result)
        // On failure the listener gets no call at all, so the caller hears nothing.
        if (result) {
            mListener?.onWriteCompleted()
        }
    }
}
