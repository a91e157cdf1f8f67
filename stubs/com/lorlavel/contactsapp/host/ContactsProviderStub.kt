// Stand-in for the phone's contacts database (the ContactsContract provider), for the start and the
// tests only: it answers the queries the app makes (phone rows, contacts, raw contacts, photo rows),
// gives each contact's vCard at Contacts.CONTENT_VCARD_URI/<lookup key> and applies the raw-contacts
// delete, over an in-memory SQLite table that whoever starts it fills with addContact.
package com.lorlavel.contactsapp.host

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract
import java.io.File
import java.io.FileNotFoundException

class ContactsProviderStub : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                // Each contact here is its own single raw contact and holds at most one number,
                // unlike the real contacts provider, where a contact can join several raw contacts
                // and many data rows.
                db.execSQL("CREATE TABLE contact (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT," +
                        " data1 TEXT NOT NULL, has_phone_number INTEGER NOT NULL, account_type TEXT," +
                        " account_name TEXT, version INTEGER NOT NULL DEFAULT 1, data15 BLOB)")
                // The column names the app reads; a contact's photo row has the contact's id.
                db.execSQL("CREATE VIEW v AS SELECT _id, _id AS contact_id, display_name, data1," +
                        " has_phone_number, account_type, account_name, version, data15," +
                        " CASE WHEN data15 IS NULL THEN 0 ELSE _id END AS photo_id, 'L' || _id AS lookup FROM contact")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.writableDatabase
        return true
    }

    /** Adds one contact (an empty number makes a contact without one) and returns its id. */
    fun addContact(name: String, number: String, accountType: String, accountName: String, photo: ByteArray? = null): Long {
        val values = ContentValues().apply {
            put("display_name", name)
            put("data1", number)
            put("has_phone_number", if (number.isEmpty()) 0 else 1)
            put("account_type", accountType)
            put("account_name", accountName)
            put("data15", photo)
        }
        return db.insert("contact", null, values).also { changed() }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        var where = selection
        var args: Array<String>? = selectionArgs?.map { it }?.toTypedArray()
        when (matcher.match(uri)) {
            PHONES -> where = DatabaseUtils.concatenateWhere(where, "has_phone_number = 1")
            CONTACTS, RAW_CONTACTS -> {}
            DATA -> where = DatabaseUtils.concatenateWhere(where, "photo_id <> 0")
            PHOTO -> {
                where = DatabaseUtils.concatenateWhere(where, "photo_id <> 0 AND _id = ?")
                args = DatabaseUtils.appendSelectionArgs(args, arrayOf(uri.pathSegments[1]))
            }
            else -> return null
        }
        val builder = SQLiteQueryBuilder().apply { tables = "v" }
        return builder.query(db, projection, where, args, null, null, sortOrder).apply {
            setNotificationUri(context!!.contentResolver, ContactsContract.AUTHORITY_URI)
        }
    }

    /** The raw-contacts delete, e.g. "contact_id IN (?,?)": those contacts are gone from later queries. */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        // Only the raw-contacts Uri deletes here, and any other Uri gives 0, unlike the real
        // provider, which also deletes through other Uris such as contacts.
        if (matcher.match(uri) != RAW_CONTACTS) return 0
        val where = "_id IN (SELECT _id FROM v" + (selection?.let { " WHERE $it" } ?: "") + ")"
        return db.delete("contact", where, selectionArgs?.map { it }?.toTypedArray()).also { if (it > 0) changed() }
    }

    /** The contact's vCard 3.0 text, read through openAssetFileDescriptor(..., "r"). */
    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor {
        if (matcher.match(uri) != VCARD) throw FileNotFoundException(uri.toString())
        val vcard = db.rawQuery("SELECT display_name, data1 FROM v WHERE lookup = ?", arrayOf(uri.lastPathSegment)).use {
            if (!it.moveToFirst()) throw FileNotFoundException(uri.toString())
            val name = escape(it.getString(0) ?: "")
            val tel = if (it.getString(1).isNullOrEmpty()) "" else "TEL;TYPE=CELL:${it.getString(1)}\r\n"
            "BEGIN:VCARD\r\nVERSION:3.0\r\nN:;$name;;;\r\nFN:$name\r\n${tel}END:VCARD\r\n"
        }
        val file = File.createTempFile("vcard", ".vcf", context!!.cacheDir)
        file.writeText(vcard)
        val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        return AssetFileDescriptor(fd, 0, file.length()).also { file.delete() }
    }

    /**
     * Only the vCard Uri has a type here, unlike the real provider, which also gives types for its
     * other Uris, such as the contacts directory.
     */
    override fun getType(uri: Uri): String? = if (matcher.match(uri) == VCARD) "text/x-vcard" else null

    /**
     * Inserts give null and updates give 0 in this stub, unlike the real provider, which writes
     * contacts and data rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    private fun changed() = context!!.contentResolver.notifyChange(ContactsContract.AUTHORITY_URI, null)

    private fun escape(text: String) = text.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;")

    companion object {
        private const val PHONES = 1
        private const val CONTACTS = 2
        private const val RAW_CONTACTS = 3
        private const val DATA = 4
        private const val PHOTO = 5
        private const val VCARD = 6
        private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(ContactsContract.AUTHORITY, "data/phones", PHONES)
            addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS)
            addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS)
            addURI(ContactsContract.AUTHORITY, "data", DATA)
            addURI(ContactsContract.AUTHORITY, "contacts/#/photo", PHOTO)
            addURI(ContactsContract.AUTHORITY, "contacts/as_vcard/*", VCARD)
        }
    }
}
