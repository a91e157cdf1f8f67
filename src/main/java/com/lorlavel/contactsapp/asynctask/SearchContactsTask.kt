/*
 * Filters a contact list in the background by a typed keyword and passes the matches to the
 * listener on the main thread, keeping the input order.
 */
package com.lorlavel.contactsapp.asynctask

import android.os.AsyncTask
import com.lorlavel.contactsapp.listener.OnContactsSearchListener
import com.lorlavel.contactsapp.mvp.model.Contact
import com.lorlavel.contactsapp.util.StringUtils
import java.util.Locale

class SearchContactsTask(
    private val mOnContactsSearchListener: OnContactsSearchListener,
    private val keyword: String
) : AsyncTask<List<Contact>, Void, List<Contact>>() {

    override fun doInBackground(vararg params: List<Contact>): List<Contact> {
        val list = mutableListOf<Contact>()
        // Accents are stripped, the text is uppercased and split on single spaces, so "an 09"
        // becomes ["AN", "09"]. An empty keyword gives [""], which every contact matches.
        val keywords = StringUtils.removeAccent(keyword).uppercase(Locale.getDefault()).split(" ")
        params[0].forEach {
            // Every word must occur in the name or the number. A contact with a null number can
            // match only through its name.
            if (keywords.all { keyword -> it.normalName.contains(keyword) || it.number?.contains(keyword) == true }) {
                list.add(it)
            }
        }
        return list
    }

    override fun onPostExecute(result: List<Contact>) {
        super.onPostExecute(result)
        mOnContactsSearchListener.onSearch(result)
    }
}
