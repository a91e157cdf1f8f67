/*
 * Callback that delivers a list of File objects for VCF files.
 */
package com.lorlavel.contactsapp.listener

import java.io.File

interface OnGetVcfFilesListener {
    fun onGetVcfFiles(files: List<File>)
}
