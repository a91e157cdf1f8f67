/*
 * Defines the screen-side contract that a contacts presenter calls. Through it the presenter shows
 * and hides progress, dialogs, toasts and menus, reads and writes int and boolean preferences,
 * starts activities and share intents, requests permissions and opens files through content URIs.
 * The presenter holds only this interface, so each platform call goes through an implementer and
 * the presenter needs no Android views. Several dialog methods take a listener or callback object,
 * and the user's choice comes back through that object rather than as a return value.
 */
package com.lorlavel.contactsapp.mvp.view

import android.content.ContentResolver
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.net.Uri
import android.text.SpannableString
import android.view.View
import androidx.documentfile.provider.DocumentFile
import com.lorlavel.contactsapp.dialog.OnChoseVCardFiles
import com.lorlavel.contactsapp.dialog.OnClickEditTextDialog
import com.lorlavel.contactsapp.mvp.model.Contact
import com.lorlavel.contactsapp.mvp.model.ContactType
import com.lorlavel.contactsapp.mvp.model.VCardInfo
import java.io.File
import java.io.FileNotFoundException
import java.io.OutputStream

interface ContactsView {

    fun getContactTypeList(): ArrayList<ContactType>

    fun getString(resId: Int): String

    fun showToast(messageResId: Int)

    /**
     * A stringRes of 0 is the default when a caller passes no message resource, and the
     * implementer decides what to show in that case.
     */
    fun showProgressBar(stringRes: Int = 0)

    fun setRefreshing(isRefreshing: Boolean)

    fun hideProgressBar()

    fun showBuyProVersionDialog()

    fun notifyDataSetChanged()

    fun checkPermission(permission: String): Boolean

    fun launchBillingFlow()

    fun contactsWithNoPhoneNumber(): Boolean

    fun contactsWithPhoneNumbers(): Boolean

    fun contactInfoMode(): Int

    /**
     * The result is nullable, so a caller must handle null as well as true and false.
     */
    fun isSelectedMode(): Boolean?

    fun separatedByPosition(): Int

    fun setQueryHintSearchView(stringRes: Int, totalContacts: Int)

    fun setupFilterAdapter(isFilterMode: Boolean, searchText: String)

    fun setSelectedCountText(stringRes: Int, selectedRow: Int)

    fun setSelectedMode(isSelected: Boolean)

    fun setEnabledSearchEditText(isEnabled: Boolean)

    fun openDrawer(gravity: Int)

    fun closeDrawer(gravity: Int)

    fun showSelectedMenuPopup()

    fun setToolBarVisibility(toolBarVisibility: Int, selectedToolBarVisibility: Int)

    fun setSelectedCheckbox(resId: Int)

    fun deselectContacts()

    /**
     * These two overloads differ only in the message type, so callers can pass either styled
     * SpannableString text or a plain String.
     */
    fun showAlertDialog(titleRes: Int, icon: Int, message: SpannableString, positiveButtonRes: Int, onClickListener: View.OnClickListener)
    fun showAlertDialog(titleRes: Int, icon: Int, message: String, positiveButtonRes: Int, onClickListener: View.OnClickListener)

    fun getInt(key: String, defaultValue: Int): Int

    fun putInt(key: String, value: Int)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean

    fun putBoolean(key: String, value: Boolean)

    fun getUriForFile(authority: String, file: File): Uri

    fun startShareIntent(mimeType: String, subject: String?, addresses: Array<String>?, text: String?)

    fun finish()

    fun callPhoneNumber()

    fun showMoreApp()

    fun showMenuPopup()

    fun showVcfFileChooser()

    fun showChooseVcardFileDialog(vCards: List<VCardInfo>, onChoseVCardFiles: OnChoseVCardFiles)

    fun showConfirmDeleteContactsDialog(selectedRow: Int, onClickListener: View.OnClickListener)

    fun setSelectedMenuVisibility(visibility: Int)

    /**
     * There is also an overload that takes a Class; this Intent form lets the caller set the
     * action, data and extras itself.
     */
    fun startActivityForResult(
        intent: Intent,
        requestCode: Int
    )

    fun startActivity(intent: Intent)

    fun startActivityForResult(cls: Class<*>, requestCode: Int)

    fun startActivity(cls: Class<*>)

    fun requestPermissions(permissions: Array<String>, requestCode: Int)

    fun showConfirmSaveToVCFFileDialog(fileName: String, contacts: List<Contact>)

    /**
     * This may return null, so callers must check the result before they build a file path from
     * it.
     */
    fun getExternalFilesDir(path: String?): File?

    fun writeToFile(uri: Uri, path: String): Boolean

    fun fromTreeUri(treeUri: Uri): DocumentFile?

    fun showConfirmSaveToTextFileDialog(fileName: String, contacts: List<Contact>, onClickListener: OnClickEditTextDialog)

    fun showContactsToDisplayDialog(phoneContacts: List<Contact>, accountTypes: List<ContactType>, onClickListener: View.OnClickListener)

    fun createContact()

    fun getPackageName(): String
    fun resetExpandedPosition(isNotify: Boolean)

    fun putContactTypeList(contactTypes: ArrayList<ContactType>)

    @Throws(FileNotFoundException::class)
    fun openOutputStream(uri: Uri, mode: String): OutputStream?

    @Throws(FileNotFoundException::class)
    fun openAssetFileDescriptor(uri: Uri, mode: String): AssetFileDescriptor?

    fun showKeypadBottomSheet()

    fun getContentResolver(): ContentResolver

    fun takePersistableUriPermission(
        treeUri: Uri,
        takeFlags: Int
    )

    /**
     * This is a mutable property, so each implementer supplies its own storage for whether
     * contacts have loaded.
     */
    var hasContactsLoaded: Boolean

    fun showChooseThemeDialog()
}
