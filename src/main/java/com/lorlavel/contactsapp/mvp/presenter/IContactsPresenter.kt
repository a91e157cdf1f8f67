/*
 * Declares what ContactsPresenter offers the screen. This covers lifecycle and result callbacks,
 * click and menu entry points, and the load, filter, search, export, import and delete operations.
 */
package com.lorlavel.contactsapp.mvp.presenter

import android.content.Intent

import com.lorlavel.contactsapp.mvp.model.Contact

import java.io.File

interface IContactsPresenter {

  fun contactsToDisplay(phoneContacts: List<Contact>)

  /**
   * Defaults to showing the progress bar; refreshes pass false.
   */
  fun getPhoneContacts(isShowProgressBar: Boolean = true)

  fun onCreate()

  fun onItemClick(position: Int)

  fun onItemLongClick(position: Int)

  fun onDestroy()

  fun onClick(id: Int?)

  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

  fun getContentContactsLayoutRes(): Int

  fun onRefresh()

  fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean

  fun shareContacts(selectedRow: Int, searchContacts: List<Contact>)

  fun onQueryTextChange(newText: String)

  fun getSearchContacts(): List<Contact>

  fun setSearchContacts(searchContacts: List<Contact>)

  fun onNavigationItemSelected(itemId: Int)

  fun deleteContacts()

  fun filterContactsByType(phoneContacts: List<Contact>)

  fun showConfirmSaveToTextFileDialog(contacts: List<Contact>)

  fun prepareToSaveVCFFile(contacts: List<Contact>)

  fun deselectContacts()

  fun handleSaveToVcfFile(contacts: List<Contact>, fileName: String)

  /**
   * Defaults to dismissing the progress bar when the batch finishes; intermediate batches pass
   * false.
   */
  fun deleteContactByIds(contactIds: List<String>, isDismissProgressDialog: Boolean = true)

  fun onChoseVCards(vcfFile: File)

  fun checkContactListChanged()

  fun getVcfFiles(dir: File, format: String)
}
