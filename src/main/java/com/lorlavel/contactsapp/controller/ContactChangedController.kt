package com.lorlavel.contactsapp.controller

import android.content.ContentResolver
import android.os.AsyncTask
import com.lorlavel.contactsapp.asynctask.GetComparedContactsTask
import com.lorlavel.contactsapp.listener.OnContactsChangedListener
import com.lorlavel.contactsapp.listener.OnContactsLoadedListener
import com.lorlavel.contactsapp.mvp.model.Contact
import java.lang.ref.WeakReference

/**
 * Watches for contact changes by fetching the ID and version of each contact in the background and
 * telling the listener when the result differs.
 */
class ContactChangedController(
    private val mContentResolver: ContentResolver,
    private val mListener: OnContactsChangedListener
) :
    OnContactsLoadedListener {

    private var mGetComparedContactsTask: GetComparedContactsTask? = null

    /**
     * The list fetched by the previous check; empty before the first one.
     */
    private var mCurrentList: List<Contact> = ArrayList()

    /**
     * Each call cancels and replaces the stored task, so onDestroy has only one task to cancel.
     */
    fun checkContactListChanged() {
            mGetComparedContactsTask?.cancel(true)
            mGetComparedContactsTask = GetComparedContactsTask(WeakReference(mContentResolver), this)
            mGetComparedContactsTask?.execute()
    }

    override fun onLoaded(actualList: List<Contact>) {
        // The baseline is the previous check's result, so the first check with any contact that
        // has a number counts as a change.
        val currentList: List<Contact> = mCurrentList
        mCurrentList = actualList
        if (hasChanged(actualList, currentList)) {
            mListener.onContactsChanged()
        }
    }

    /**
     * Method will verify if the list has changed
     *
     * @param actualList: Current list
     * @param currentList: Buffer list that has been set before
     * @return true if list has changed
     */
    private fun hasChanged(actualList: List<Contact>, currentList: List<Contact>): Boolean {
        // A size difference alone is enough, since it means a contact was added or removed.
        if (actualList.size != currentList.size) return true
        for (aux in actualList) {
            // If the version has changed or this contact has not been added to the list previously
            if (hasChangedContact(currentList, aux)) {
                return true
            }
        }
        return false
    }

    /**
     * This method will help to verify if a single contact has been changed or added to the list
     *
     * @param currentList currently list of Contacts id
     * @param actual current contact
     * @return true if the contact has been changed or added to the list
     */
    private fun hasChangedContact(currentList: List<Contact>, actual: Contact): Boolean {
        // Baseline entries with version -1 are skipped, so a contact matching only such an entry
        // counts as not found, and so as changed.
        var currentContactFound = false
        var hasSameContactVersion = false
        for (aux in currentList) {
            // We ignore contacts that has been fetched with -1 version
            // We only check contacts with the same id
            if (aux.version != -1L) {
                if (aux.id == actual.id) {
                    currentContactFound = true
                    // The contact has the latest version number changed
                    if (actual.version > aux.version) {
                        hasSameContactVersion = true
                    }
                }
            }
        }
        // True when the contact is new to the baseline or a matching entry has a lower version.
        // For example, a baseline version of 3 and a current version of 4 is a change.
        return !currentContactFound || hasSameContactVersion
    }

    fun onDestroy() {
        // A pending or running task is cancelled and released, so it cannot reach the listener.
        mGetComparedContactsTask?.let {
            if (it.status != AsyncTask.Status.FINISHED) {
                it.cancel(true)
                mGetComparedContactsTask = null
            }
        }
    }
}
