/*
 * Callback that receives the list of Contact results from a filter.
 */
package com.lorlavel.contactsapp.listener

import com.lorlavel.contactsapp.mvp.model.Contact

interface OnContactsFilterListener{
    fun onFilter(result: List<Contact>)
}
