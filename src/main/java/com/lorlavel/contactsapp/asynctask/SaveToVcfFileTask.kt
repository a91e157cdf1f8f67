/*
 * Exports contacts as vCard data into one .vcf file in an app folder on external storage, off the
 * main thread. doInBackground makes the file, then passes each contact's vCard content URI and the
 * file path to the view's writeToFile. onPostExecute then gives the listener, on the main thread,
 * the result, the contact count and the path. path is set in the background and read afterwards,
 * so it stays empty when the file cannot be created.
 */
package com.lorlavel.contactsapp.asynctask

import android.net.Uri
import android.os.AsyncTask
import android.os.Environment
import android.provider.ContactsContract
import com.lorlavel.contactsapp.common.Config
import com.lorlavel.contactsapp.common.Constant
import com.lorlavel.contactsapp.listener.OnSaveVcfFileListener
import com.lorlavel.contactsapp.mvp.model.Contact
import com.lorlavel.contactsapp.mvp.view.ContactsView
import java.io.File
import java.io.IOException

class SaveToVcfFileTask(
    val view: ContactsView?,
    private val mListener: OnSaveVcfFileListener?,
    private val contacts: List<Contact>
) : AsyncTask<String, Void, Boolean>() {

    private var path = ""

    override fun doInBackground(vararg params: String?): Boolean {
        val dir = File(Environment.getExternalStorageDirectory().absolutePath + File.separator + Config.APP_FOLDER_NAME)
        if (!dir.exists()) dir.mkdirs()
        // params[0] is the base file name and ".vcf" is appended, so "backup" becomes
        // "backup.vcf".
        val file = File(dir.absolutePath, params[0] + Constant.VCF_FORMAT)

        // An existing file with that name is removed so the export starts from a newly created
        // empty file.
        if (file.exists()) {
            file.delete()
        }
        // A folder that could not be made or written reports failure instead of throwing.
        try {
            file.createNewFile()
        } catch (e: IOException) {
            return false
        }
        path = file.absolutePath

        if (contacts.size == 1) {
            val contact = contacts[0]
            val uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, contact.lookupKey)
            // With a null view nothing is written and the task still reports true.
            return view?.writeToFile(uri, path) ?: true
        } else {
            var result = true
            contacts.forEach {
                val uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, it.lookupKey)
                // A null view yields null rather than false, so it is not a failure. One failed
                // write makes the whole result false, but the remaining contacts are still
                // written.
                if (view?.writeToFile(uri, path) == false) {
                    result = false
                }
            }
            return result
        }
    }

    override fun onPostExecute(result: Boolean) {
        super.onPostExecute(result)
        mListener?.onSaveVcfFile(result, contacts.size, path)
    }

}
