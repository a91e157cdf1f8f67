/*
 * Writes the vCards of the given contacts into one new .vcf file in the folder granted through the
 * storage access framework. doInBackground resolves the stored tree URI through the view, creates
 * the file, and copies each contact's vCard text from the contacts provider into the file's output
 * stream. The folder name kept in path is reported by onPostExecute along with the contact count
 * and the result.
 */
package com.lorlavel.contactsapp.asynctask

import android.net.Uri
import android.os.AsyncTask
import android.provider.ContactsContract

import com.lorlavel.contactsapp.common.AppSettings
import com.lorlavel.contactsapp.listener.OnSaveVcfFileListener
import com.lorlavel.contactsapp.mvp.model.Contact
import com.lorlavel.contactsapp.mvp.view.ContactsView
import com.lorlavel.contactsapp.util.FileUtils

import java.io.FileInputStream
import java.io.OutputStream

class SaveToVcfFileSAFTask(
    private val view: ContactsView?,
    private val mListener: OnSaveVcfFileListener?,
    private val fileName: String?,
    private val contacts: List<Contact>
) : AsyncTask<String, Void, Boolean>() {

    /**
     * Read in onPostExecute; it stays empty when the folder was not resolved.
     */
    private var path = ""

    override fun doInBackground(vararg params: String): Boolean? {
        var outputStream: OutputStream? = null
        var inputFile: FileInputStream? = null
        try {
            // Requires AppSettings.treeUri to be set. If it is null, the !! throws and the catch
            // below turns that into a false result.
            val directoryDocument = view?.fromTreeUri(Uri.parse(AppSettings.treeUri!!))
            path = directoryDocument?.name ?: ""

            val vcfFileDocument =
                directoryDocument!!.createFile("text/vcard", "$fileName.vcf")!!
            val vcfFileUri = vcfFileDocument.uri
            outputStream = view?.openOutputStream(vcfFileUri, "w")
            // Both branches append each contact's vCard text in list order, so several contacts
            // end up back to back in one file.
            if (contacts.size == 1) {
                val contact = contacts[0]
                val contactUri =
                    Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, contact.lookupKey)
                inputFile =
                    view?.openAssetFileDescriptor(contactUri, "r")?.createInputStream()

                val textMessage = inputFile!!.use { FileUtils.readBytes(it) }.toString(Charsets.UTF_8)
                outputStream?.write(textMessage.toByteArray(Charsets.UTF_8))
            } else {
                for (contact in contacts) {
                    val contactUri =
                        Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, contact.lookupKey)
                    inputFile =
                        view?.openAssetFileDescriptor(contactUri, "r")?.createInputStream()
                    val textMessage =
                        inputFile!!.use { FileUtils.readBytes(it) }.toString(Charsets.UTF_8)
                    outputStream?.write(textMessage.toByteArray(Charsets.UTF_8))
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure, such as a null hitting one of the !! calls, stops the copy and reports
            // false. The finally block still flushes and closes the output.
            return false
        } finally {
            try {
                outputStream?.flush()
                if (outputStream != null) {
                    outputStream.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return true
    }

    override fun onPostExecute(result: Boolean) {
        super.onPostExecute(result)
        mListener?.onSaveVcfFile(result, contacts.size, path)
    }
}
