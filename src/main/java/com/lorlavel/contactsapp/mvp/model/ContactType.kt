/*
 * Describes one account source (type plus name) in the contacts-to-display list. It carries a
 * checked flag and a contact count that ContactsPresenter fills in, and it is Serializable.
 * getAccountType turns known account-type strings into localized labels.
 */
package com.lorlavel.contactsapp.mvp.model

import android.content.Context

import com.lorlavel.contactsapp.R
import com.lorlavel.contactsapp.common.Constant

import java.io.Serializable

class ContactType(val accountType: String?, val accountName: String?) : Serializable {
  var isChecked: Boolean = false
  var count: Int = 0

  constructor(accountType: String?, accountName: String?, isChecked: Boolean) : this(accountType, accountName) {
    this.isChecked = isChecked
  }

  /**
   * Matches exact strings and the first match wins. "USIM Account" shows the account name instead
   * of a label, and any type not listed, including null, comes back unchanged.
   */
  fun getAccountType(context: Context): String? {
    when (accountType) {
      "asus.local.simcard" -> return context.getString(R.string.sim)
      "asus.local.phone" -> return context.getString(R.string.device)
      "vnd.sec.contact.sim2" -> return context.getString(R.string.sim2)
      "Local Phone Account" -> return context.getString(R.string.device)
      Constant.CONTACTS_WITH_PHONE_NUMBERS -> return context.getString(R.string
          .contacts_with_phone_numbers)
      "USIM Account" -> return accountName
      "com.google" -> return context.getString(R.string.google)
      Constant.CONTACTS_WITH_NO_PHONE_NUMBER -> return context.getString(R.string
          .contacts_with_no_phone_number)
      "vnd.sec.contact.sim" -> return context.getString(R.string.sim)
      "vnd.sec.contact.phone" -> return context.getString(R.string.device)
      "asus.local.simcard2" -> return context.getString(R.string.sim2)
      else -> return accountType
    }
  }
}
