/*
 * Lists the files under dir that match format on a background thread, using FileUtils, and passes
 * the list to the listener on the main thread.
 */
package com.lorlavel.contactsapp.asynctask

import android.os.AsyncTask

import com.lorlavel.contactsapp.listener.OnGetVcfFilesListener
import com.lorlavel.contactsapp.util.FileUtils

import java.io.File

class GetVcfFilesTask(
    private val mListener: OnGetVcfFilesListener,
    private val dir: File,
    private val format: String
) : AsyncTask<Unit, Any, List<File>>() {

    override fun doInBackground(vararg params: Unit?): List<File> {
        return FileUtils.getListFiles(dir, format)
    }

    override fun onPostExecute(result: List<File>) {
        super.onPostExecute(result)
        mListener.onGetVcfFiles(result)
    }
}
