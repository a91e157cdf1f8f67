/*
 * Reads and deletes device contacts through the ContactsContract provider. getPhoneContacts builds
 * the full list in two passes: phone rows for contacts that have a number, then contacts without
 * one, each joined with the account of its first raw contact. getComparedPhoneContacts runs only
 * the phone query and keeps just id and version, which ContactChangedController compares between
 * checks. deleteContactByIds removes the raw contacts of the given ids in one batch. Query
 * exceptions are swallowed, so a failure gives a partial or empty list rather than an error.
 */
package com.lorlavel.contactsapp.controller

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.OperationApplicationException
import android.os.RemoteException
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import android.text.TextUtils
import com.lorlavel.contactsapp.mvp.model.Contact
import java.util.Collections

object ContactsQuery {

    /**
     * This method will fetch all the contacts stored in the device.
     *
     * @param contentResolver: Application ContentResolver
     * @return: List containing all the contacts stored in the device
     */
    fun getPhoneContacts(contentResolver: ContentResolver?): List<Contact> {
        // Keyed by contact id, so a later row for the same id replaces the earlier one: a contact
        // with numbers A then B keeps only the B row.
        val contacts = LinkedHashMap<String, Contact>()
        if (contentResolver != null) {
            try {
                // The column order fixes the indexes read below (0 id, 1 name, 2 number … 7
                // version); reordering this array breaks those reads.
                val projection = arrayOf(
                    CommonDataKinds.Phone.CONTACT_ID, CommonDataKinds.Phone.DISPLAY_NAME,
                    CommonDataKinds.Phone.NUMBER,
                    "account_type",
                    "account_name",
                    CommonDataKinds.Phone.PHOTO_ID,
                    CommonDataKinds.Phone.LOOKUP_KEY,
                    "version"
                )

                // Bound argument "1" keeps only contacts flagged as having a phone number; the
                // second pass covers the "0" case.
                val phoneNumberOnly = "has_phone_number = ?"
                val selectionArgs = arrayOf("1")

                val pCur = contentResolver.query(
                    CommonDataKinds.Phone.CONTENT_URI, projection,
                    phoneNumberOnly, selectionArgs, null
                )
                // moveToFirst is false on an empty cursor, so the do-while never reads a missing
                // row.
                if (pCur != null && pCur.moveToFirst()) {
                    do {
                        val id = pCur.getString(0)
                        val name = pCur.getString(1)
                        val phone = pCur.getString(2)
                        // Null account columns become empty strings so Contact always gets
                        // non-null account fields.
                        val accountType = pCur.getString(3) ?: ""
                        val accountName = pCur.getString(4) ?: ""
                        val photoId = pCur.getInt(5)
                        val lookupKey = pCur.getString(6)
                        val version = pCur.getLong(7)
                        val newPhoneNumber =
                            Contact(id, name, phone, accountType, accountName, photoId, lookupKey, version)
                        contacts[id] = newPhoneNumber
                    } while (pCur.moveToNext())
                }
                // The cursor is closed only on the normal path, after the full iteration.
                pCur?.close()
            } catch (e: Exception) {
                // Nothing that happens fetching Sim cards contacts we should catch the problem
            }
            // A separate try, so a failure in the phone pass still lets contacts without numbers
            // be loaded.
            try {
                val allContactsProjection = arrayOf(
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.LOOKUP_KEY
                )

                val hasNoPhoneNumber = "has_phone_number = ?"
                val selectionNoPhone = arrayOf("0")

                // The Contacts table has one row per aggregated contact, unlike the per-number
                // Phone rows above.
                val allContactsWithoutPhoneNumber = contentResolver.query(
                    ContactsContract.Contacts.CONTENT_URI,
                    allContactsProjection,
                    hasNoPhoneNumber,
                    selectionNoPhone,
                    null
                )

                if (allContactsWithoutPhoneNumber != null && allContactsWithoutPhoneNumber.moveToFirst()) {
                    do {
                        val id = allContactsWithoutPhoneNumber.getString(0)
                        val name = allContactsWithoutPhoneNumber.getString(1)
                        val lookupKey = allContactsWithoutPhoneNumber.getString(2)
                        // One extra query per contact to find its account; only the first raw
                        // contact row is used, so a contact merged from several accounts reports
                        // the first one returned.
                        val rawContact = contentResolver.query(
                            ContactsContract.RawContacts.CONTENT_URI,
                            arrayOf(
                                ContactsContract.RawContacts.ACCOUNT_TYPE,
                                ContactsContract.RawContacts.ACCOUNT_NAME,
                                ContactsContract.RawContacts.CONTACT_ID
                            ),
                            ContactsContract.RawContacts.CONTACT_ID + "=?",
                            arrayOf(id),
                            null
                        )
                        // A contact with no raw contact row is left out of the result.
                        if (rawContact != null && rawContact.moveToFirst()) {
                            val accountType = rawContact.getString(0) ?: ""
                            val accountName = rawContact.getString(1) ?: ""
                            // No number, photo id 0, and no version argument, so version takes
                            // Contact's default.
                            val contact =
                                Contact(id, name, "", accountType, accountName, 0, lookupKey)
                            contacts[id] = contact
                        }
                        rawContact?.close()
                    } while (allContactsWithoutPhoneNumber.moveToNext())
                }
                allContactsWithoutPhoneNumber?.close()
            } catch (e: Exception) {
                // Nothing that happens fetching Sim cards contacts we should catch the problem
            }
        }

        // Sorting relies on Contact's natural ordering, so the map's insertion order does not
        // survive.
        val resultList = contacts.values.toMutableList()
        resultList.sort()

        return resultList
    }

    /**
     * This method fetch contacts from the ContactsContract
     *
     * @param contentResolver: Application ContentResolver
     * @return List of compared contacts containing only the ID and version
     */
    fun getComparedPhoneContacts(contentResolver: ContentResolver?): List<Contact> {
        // Same id keying as getPhoneContacts: one entry per contact, holding the version of its
        // last phone row.
        val contacts = LinkedHashMap<String, Contact>()
        if (contentResolver != null) {
            try {
                val projection = arrayOf(
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    "version"
                )

                val phoneNumberOnly = "has_phone_number = ?"
                val selectionArgs = arrayOf("1")

                val pCur = contentResolver.query(
                    CommonDataKinds.Phone.CONTENT_URI, projection,
                    phoneNumberOnly, selectionArgs, null
                )
                if (pCur != null && pCur.moveToFirst()) {
                    do {
                        val id = pCur.getString(0)
                        val version = pCur.getLong(1)
                        // Only id and version are filled; the blank fields are never compared by
                        // the change check.
                        val contact = Contact(
                            id,
                            "",
                            "",
                            "",
                            "",
                            0,
                            "",
                            version
                        )
                        contacts[id] = contact
                    } while (pCur.moveToNext())
                }
                pCur?.close()
            } catch (e: Exception) {
                // Nothing that happens fetching Sim cards contacts we should catch the problem
            }
        }
        // Not sorted: order follows each id's first appearance in the cursor.
        return contacts.values.toMutableList()
    }

    /**
     * This method delete contacts based on their contactIds
     * @param contentResolver content resolver used to delete contacts
     * @param ids contact ids that we want to remove
     * @return true if the contact list has been deleted from contacts DB, otherwise false
     */
    fun deleteContactByIds(contentResolver: ContentResolver?, ids: Array<String>): Boolean {
        val ops = arrayListOf<ContentProviderOperation>()

        // One placeholder per id, e.g. three ids give "contact_id IN (?,?,?)", with the ids bound
        // as arguments rather than spliced into the SQL.
        val whereParams = "contact_id IN (${
            TextUtils.join(",", Collections.nCopies(ids.size, "?"))
        })"

        // Deletes raw contact rows whose contact_id matches, in a single operation.
        ops.add(
            ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                .withSelection(whereParams, ids).build()
        )

        return try {
            // The per-operation results are ignored, so true means only that no exception was
            // thrown, not a count of deleted rows.
            contentResolver?.applyBatch(ContactsContract.AUTHORITY, ops)
            ops.clear()
            true
        } catch (e: OperationApplicationException) {
            e.printStackTrace()
            false
        } catch (e: RemoteException) {
            false
        }

    }
}
