// Stand-in for the system folder picker's storage (the external storage documents provider), for the
// start and the tests only: a document tree over a real folder of the host's external storage that
// DocumentFile.fromTreeUri can write into (canWrite, createFile, openOutputStream). treeUri(folder)
// is the answer the picker gives to ACTION_OPEN_DOCUMENT_TREE. A plain provider answering the
// documents protocol, as Robolectric queries providers the pre-O way that DocumentsProvider refuses.
package com.lorlavel.contactsapp.host

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.webkit.MimeTypeMap
import java.io.File

class DocumentTreeProviderStub : ContentProvider() {

    override fun onCreate() = true

    /** A document of the tree, or its children for a ".../children" Uri. */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = fileOf(DocumentsContract.getDocumentId(uri))
        val files = if (uri.lastPathSegment == "children") file.listFiles()?.toList() ?: emptyList() else listOf(file)
        return MatrixCursor(projection ?: DEFAULT_PROJECTION).apply {
            files.filter { it.exists() }.forEach { file ->
                addRow(columnNames.map {
                    when (it) {
                        Document.COLUMN_DOCUMENT_ID -> documentIdOf(file)
                        Document.COLUMN_DISPLAY_NAME -> file.name
                        Document.COLUMN_MIME_TYPE -> if (file.isDirectory) Document.MIME_TYPE_DIR else
                            MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "application/octet-stream"
                        Document.COLUMN_FLAGS -> if (file.isDirectory) Document.FLAG_DIR_SUPPORTS_CREATE else Document.FLAG_SUPPORTS_WRITE
                        Document.COLUMN_SIZE -> file.length()
                        Document.COLUMN_LAST_MODIFIED -> file.lastModified()
                        else -> null
                    }
                })
            }
        }
    }

    /** DocumentsContract.createDocument: like the system, a name already taken gets " (1)", " (2)"... */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "android:createDocument" || extras == null) return null
        @Suppress("DEPRECATION")
        val parentUri = extras.getParcelable<Uri>("uri")!!
        val parent = fileOf(DocumentsContract.getDocumentId(parentUri))
        val name = extras.getString(Document.COLUMN_DISPLAY_NAME)!!
        val ext = if (name.contains('.')) "." + name.substringAfterLast('.') else ""
        var file = File(parent, name)
        var n = 0
        while (file.exists()) file = File(parent, "${name.removeSuffix(ext)} (${++n})$ext")
        if (extras.getString(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR) file.mkdirs() else file.createNewFile()
        return Bundle().apply { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parentUri, documentIdOf(file))) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        private val DEFAULT_PROJECTION = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED)

        /** The real folder or file behind a document id such as "primary:Download/a.vcf" (or "Download/a.vcf"). */
        fun fileOf(documentId: String) =
            File(Environment.getExternalStorageDirectory(), documentId.removePrefix("primary:"))

        private fun documentIdOf(file: File) =
            "primary:" + file.relativeTo(Environment.getExternalStorageDirectory()).path

        /** The tree Uri the picker returns for a folder of the storage (made if missing), e.g. "Download". */
        fun treeUri(folder: String): Uri {
            fileOf(folder).mkdirs()
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:$folder")
        }
    }
}
