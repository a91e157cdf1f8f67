/*
 * Loads the phone's contacts in the background while the presenter shows a progress dialog, then
 * hands the list to the listener. The dialog is opened in onPreExecute on the main thread, before
 * the query starts, and nothing here closes it.
 */
package com.lorlavel.contactsapp.asynctask

import android.content.ContentResolver
import android.os.AsyncTask

import com.lorlavel.contactsapp.R
import com.lorlavel.contactsapp.controller.ContactsQuery
import com.lorlavel.contactsapp.listener.OnContactsLoadedListener
import com.lorlavel.contactsapp.mvp.model.Contact
import com.lorlavel.contactsapp.mvp.presenter.ContactsPresenter

import java.lang.ref.WeakReference

class GetPhoneContactsTask(
    private val presenter: ContactsPresenter,
    private val mContentResolver: WeakReference<ContentResolver?>,
    private val isShowProgressBar: Boolean,
    private val onContactsLoadedListener: OnContactsLoadedListener
) : AsyncTask<Any, Any, List<Contact>>() {

    override fun onPreExecute() {
        super.onPreExecute()
        presenter.showProgressDialog(R.string.getting_contacts, isShowProgressBar)
    }

    override fun doInBackground(vararg params: Any): List<Contact> {
        // get() yields null if the resolver has been collected, and that null is passed on as is.
        return ContactsQuery.getPhoneContacts(mContentResolver.get())
    }

    override fun onPostExecute(result: List<Contact>?) {
        super.onPostExecute(result)
        // A null result is dropped without calling the listener.
        if (result != null) {
            onContactsLoadedListener.onLoaded(result)
        }
    }
}
