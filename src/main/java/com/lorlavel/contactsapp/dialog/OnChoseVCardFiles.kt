/*
 * A callback that receives a single chosen vCard file.
 */
package com.lorlavel.contactsapp.dialog

import java.io.File

interface OnChoseVCardFiles {
    fun onChoseVCards(vcfFile: File)
}
