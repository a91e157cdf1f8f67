/*
 * Models one contact row of the list: its ids, number and account, plus screen state that
 * ContactsPresenter changes (selection, section letter, expansion, end of group). The constructor
 * derives normalName once from name, so a later change to name does not update it. getBitmap reads
 * a photo from the contacts provider, either from a Data row or from the contact's photo
 * directory. Sorting compares names with a locale-aware Collator.
 */
package com.lorlavel.contactsapp.mvp.model

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.ContactsContract

import com.lorlavel.contactsapp.util.StringUtils

import java.io.ByteArrayInputStream
import java.text.Collator
import java.util.Locale

class Contact(var id: String? = "",
              var name: String? = "",
              var number: String? = "",
              var accountType: String = "",
              var accountName: String = "",
              val photoId: Int = 0,
              val lookupKey: String = "",
              val version: Long = -1) : Comparable<Contact> {
  /**
   * Cache that only getBitmap writes.
   */
  private var bitmap: Bitmap? = null
  var isSelected: Boolean = false
  var groupName: String = ""
  var normalName: String = ""
  var isExpanded: Boolean = false
  var isEndGroup: Boolean = false

  init {
    // Upper-cases name, passes it through StringUtils.removeAccent and upper-cases it again;
    // ContactsPresenter takes its first character as the section letter. name must be non-null
    // here or the !! throws.
    normalName = StringUtils.removeAccent(name?.toUpperCase()!!).toUpperCase()
  }

  fun getBitmap(context: Context): Bitmap? {
    // Without a photo row and with a non-empty or missing number the cached bitmap is kept
    bitmap = if (photoId != 0)
      // A non-zero photo row id is queried again on every call. Only an empty-string number with
      // no photo row falls through to the contact's photo directory.
      queryContactImage(context, photoId)
    else if (number?.isEmpty() != true)
      bitmap
    else
      id?.let { openPhoto(context, it.toLong()) }
    return bitmap
  }

  /**
   * Reads the PHOTO blob of the Data row whose _ID equals imageDataRow. No row, no blob or any
   * exception gives null.
   */
  private fun queryContactImage(context: Context, imageDataRow: Int): Bitmap? {
    try {
      var imageBytes: ByteArray? = null
      val c = context.contentResolver.query(
          ContactsContract.Data.CONTENT_URI, arrayOf(ContactsContract.CommonDataKinds.Photo.PHOTO),
          ContactsContract.Data._ID + "=?",
          arrayOf(imageDataRow.toString()), null
      )
      if (c != null) {
        if (c.moveToFirst()) {
          imageBytes = c.getBlob(0)
        }
        c.close()
      }

      return if (imageBytes != null) {
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
      } else {
        null
      }

    } catch (e: Exception) {
      return null
    }

  }

  /**
   * Reads the first row of the contact's photo sub-directory. The cursor is closed in finally on
   * each return path, and a missing row or blob gives null.
   */
  private fun openPhoto(context: Context, contactId: Long): Bitmap? {
    val contactUri = ContentUris.withAppendedId(
        ContactsContract.Contacts.CONTENT_URI, contactId)
    val photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)
    val cursor = context.contentResolver.query(photoUri,
        arrayOf<String>(ContactsContract.Contacts.Photo.PHOTO), null, null, null) ?: return null
    try {
      if (cursor.moveToFirst()) {
        val data = cursor.getBlob(0) ?: return null
        return BitmapFactory.decodeStream(ByteArrayInputStream(data))
      } else {
        return null
      }
    } finally {
      cursor.close()
    }
  }

  /**
   * Fetches a Collator for the default locale on each comparison, so the order follows the device
   * language's rules; filterContacts.sort() relies on it.
   */
  override fun compareTo(other: Contact): Int {
    return Collator.getInstance(Locale.getDefault()).compare(name, other.name)
  }
}
