/*
 * Filters a contact list in the background, keeping only contacts whose account matches one of the
 * checked contact types, and hands the result to the listener on the main thread.
 */
package com.lorlavel.contactsapp.asynctask

import android.os.AsyncTask

import com.lorlavel.contactsapp.listener.OnContactsFilterListener
import com.lorlavel.contactsapp.mvp.model.Contact
import com.lorlavel.contactsapp.mvp.model.ContactType

class FilterContactsTask(
    private val mListener: OnContactsFilterListener,
    private val mContactTypes: List<ContactType?>
) : AsyncTask<List<Contact>, Void, List<Contact>>() {

    override fun doInBackground(vararg params: List<Contact>): List<Contact> {
        // Accounts are compared as joined strings, so type X with name Y becomes the key X-Y. With
        // nothing checked the key list is empty and so is the result.
        val accountTypeAndName =
            mContactTypes.filter { it?.isChecked == true }.map { "${it?.accountType}-${it?.accountName}" }
        return params[0].filter {
            return@filter accountTypeAndName.contains("${it.accountType}-${it.accountName}")
        }
    }

    override fun onPostExecute(result: List<Contact>) {
        super.onPostExecute(result)
        mListener.onFilter(result)
    }
}
