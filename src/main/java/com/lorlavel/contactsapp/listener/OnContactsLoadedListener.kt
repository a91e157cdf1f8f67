/*
 * Callback that hands over a loaded list of Contact objects.
 */
package com.lorlavel.contactsapp.listener

import com.lorlavel.contactsapp.mvp.model.Contact

interface OnContactsLoadedListener{
    fun onLoaded(actualList: List<Contact>)
}
