/*
 * Callback that receives the list of Contact results from a search.
 */
package com.lorlavel.contactsapp.listener

import com.lorlavel.contactsapp.mvp.model.Contact

interface OnContactsSearchListener{
    fun onSearch(result: List<Contact>)
}
