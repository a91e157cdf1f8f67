// Stand-in for the system folder picker's storage (the external storage documents provider), for the
// start and the tests only: a document tree over a real folder of the host's external storage that
// DocumentFile.fromTreeUri can write into (canWrite, createFile, openOutputStream). treeUri(folder)
// is the answer the picker gives to ACTION_OPEN_DOCUMENT_TREE.
package com.lorlavel.contactsapp.host

import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import android.webkit.MimeTypeMap
import java.io.File

class DocumentTreeProviderStub : DocumentsProvider() {

    override fun onCreate() = true

    override fun queryRoots(projection: Array<out String>?): Cursor =
        MatrixCursor(projection ?: arrayOf(DocumentsContract.Root.COLUMN_ROOT_ID))

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor =
        rows(projection, listOf(fileOf(documentId)))

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        rows(projection, fileOf(parentDocumentId).listFiles()?.toList() ?: emptyList())

    override fun isChildDocument(parentDocumentId: String, documentId: String) =
        documentId.startsWith("$parentDocumentId/")

    /** Like the system: a name already taken gets " (1)", " (2)"... before its extension. */
    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        val parent = fileOf(parentDocumentId)
        var file = File(parent, displayName)
        var n = 0
        while (file.exists()) file = File(parent, "${displayName.substringBeforeLast('.')} (${++n})" +
                (if (displayName.contains('.')) "." + displayName.substringAfterLast('.') else ""))
        if (mimeType == Document.MIME_TYPE_DIR) file.mkdirs() else file.createNewFile()
        return documentIdOf(file)
    }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(documentId), ParcelFileDescriptor.parseMode(mode))

    private fun rows(projection: Array<out String>?, files: List<File>) =
        MatrixCursor(projection ?: DEFAULT_PROJECTION).apply {
            files.filter { it.exists() }.forEach { file ->
                addRow(columnNames.map {
                    when (it) {
                        Document.COLUMN_DOCUMENT_ID -> documentIdOf(file)
                        Document.COLUMN_DISPLAY_NAME -> file.name
                        Document.COLUMN_MIME_TYPE -> if (file.isDirectory) Document.MIME_TYPE_DIR else
                            MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "application/octet-stream"
                        Document.COLUMN_FLAGS -> if (file.isDirectory) Document.FLAG_DIR_SUPPORTS_CREATE else
                            Document.FLAG_SUPPORTS_WRITE or Document.FLAG_SUPPORTS_DELETE
                        Document.COLUMN_SIZE -> file.length()
                        Document.COLUMN_LAST_MODIFIED -> file.lastModified()
                        else -> null
                    }
                })
            }
        }

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        private val DEFAULT_PROJECTION = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED)

        /** The real folder behind a document id such as "primary:Download/a.vcf". */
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
