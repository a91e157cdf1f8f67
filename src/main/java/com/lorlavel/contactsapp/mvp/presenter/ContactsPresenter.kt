/*
 * Drives the contacts list screen for ContactsView. GetPhoneContactsTask fills phoneContacts
 * through onLoaded, which merges new accounts into the view's type list and then runs
 * FilterContactsTask. onFilter applies the phone-number flags, sorts, and copies the result into
 * filterContacts and searchContacts; SearchContactsTask narrows filterContacts into
 * searchContacts. searchContacts is the shown list that selection, sharing, export and deletion
 * act on, and selectedRow holds the selected count. From Android Q, exports use a folder picked
 * through the storage access framework; older versions write to external storage.
 */
package com.lorlavel.contactsapp.mvp.presenter

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.provider.ContactsContract
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Gravity
import android.view.View

import com.lorlavel.contactsapp.R
import com.lorlavel.contactsapp.activity.AboutActivity
import com.lorlavel.contactsapp.activity.ContactInfoSettingsActivity
import com.lorlavel.contactsapp.asynctask.DeleteContactsTask
import com.lorlavel.contactsapp.asynctask.FilterContactsTask
import com.lorlavel.contactsapp.asynctask.GetPhoneContactsTask
import com.lorlavel.contactsapp.asynctask.GetVcfFilesTask
import com.lorlavel.contactsapp.asynctask.SaveToVcfFileSAFTask
import com.lorlavel.contactsapp.asynctask.SaveToVcfFileTask
import com.lorlavel.contactsapp.asynctask.SearchContactsTask
import com.lorlavel.contactsapp.asynctask.WriteContactsUriToFileTask
import com.lorlavel.contactsapp.common.AppSettings
import com.lorlavel.contactsapp.common.Constant
import com.lorlavel.contactsapp.controller.ContactChangedController
import com.lorlavel.contactsapp.dialog.OnChoseVCardFiles
import com.lorlavel.contactsapp.dialog.OnClickEditTextDialog
import com.lorlavel.contactsapp.listener.OnContactsChangedListener
import com.lorlavel.contactsapp.listener.OnContactsFilterListener
import com.lorlavel.contactsapp.listener.OnContactsLoadedListener
import com.lorlavel.contactsapp.listener.OnContactsSearchListener
import com.lorlavel.contactsapp.listener.OnDeleteContactsListener
import com.lorlavel.contactsapp.listener.OnGetVcfFilesListener
import com.lorlavel.contactsapp.listener.OnSaveVcfFileListener
import com.lorlavel.contactsapp.listener.OnWriteContactUriToFileListener
import com.lorlavel.contactsapp.mvp.model.Contact
import com.lorlavel.contactsapp.mvp.model.ContactType
import com.lorlavel.contactsapp.mvp.model.VCardInfo
import com.lorlavel.contactsapp.mvp.view.ContactsView
import com.lorlavel.contactsapp.util.DateTimeUtils
import com.lorlavel.contactsapp.util.FileUtils
import com.lorlavel.contactsapp.util.LogUtils

import java.io.File
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.util.Date
import java.util.Locale


/**
 * Request codes for permission results, handled in onRequestPermissionsResult, and for activity
 * results, handled in onActivityResult. Every value below is distinct.
 */
const val REQUEST_PERMISSION_CALL_PHONE = 102
const val REQUEST_SEND_CONTACT_INFORMATION = 100
const val REQUEST_SAVE_TO_TEXT_FILE = 101
const val REQUEST_SAF_SAVE_TO_TEXT_FILE = 301
const val REQUEST_SAF_SAVE_TO_VCF_FILE = 302
const val REQUEST_PERMISSION_READ_CONTACTS = 200
const val REQUEST_PERMISSION_CHECK_CHANGED_CONTACTS = 199
const val REQUEST_PERMISSION_SAVE_TO_TEXT_FILE = 201
const val REQUEST_PERMISSION_SAVE_TO_VCF_FILE = 202
const val REQUEST_PERMISSION_IMPORT_FROM_VCF_FILE = 203
const val REQUEST_PERMISSION_DELETE_CONTACT = 204
const val VCARD_FILE_NAME = "Contacts.vcf"
const val VCARD_NAME = "Contact.vcf"
const val VCARD_TEXT_NAME = "Contact.txt"
const val VCF_FORMAT = ".vcf"
const val VCARD_TEXT_FILE_NAME = "Contacts.txt"
const val MIME_TYPE_TEXT_VCARD = "text/x-vcard"
const val MIME_TYPE_TEXT_PLAIN = "text/plain"


/**
 * Implements each task's listener interface itself, so results from the background tasks arrive in
 * the overrides below. mView is nullable and every view call goes through ?., so with no view
 * those calls do nothing.
 */
class ContactsPresenter(val mView: ContactsView?) : IContactsPresenter,
        OnChoseVCardFiles, OnContactsChangedListener, OnContactsLoadedListener, OnContactsFilterListener,
        OnContactsSearchListener, OnGetVcfFilesListener, OnSaveVcfFileListener, OnWriteContactUriToFileListener,
        OnDeleteContactsListener {

    /**
     * Number of ticked rows in searchContacts, kept in step by onItemClick, onItemLongClick,
     * selectContacts and deselectContacts. shareContacts treats exactly 1 as the single-contact
     * case, and onContactsDeleted puts the value in its result message.
     */
    private var selectedRow = 0
    /**
     * Absolute path of the temporary Contacts.vcf written for sharing. shareContacts sets it,
     * onWriteCompleted reads it and onDestroy deletes the file.
     */
    private var storagePath: String? = null
    /**
     * Every contact from the last load, less those removed by successful deletes.
     */
    private var phoneContacts: MutableList<Contact> = ArrayList()
    /**
     * phoneContacts after the account-type and phone-number filters, sorted by name; searches run
     * over this list.
     */
    private var filterContacts: MutableList<Contact> = ArrayList()
    /**
     * The list the view shows: filterContacts when the query is empty, otherwise the search
     * result.
     */
    private var searchContacts: MutableList<Contact> = ArrayList()

    override fun getSearchContacts(): List<Contact> = searchContacts

    /**
     * Copies into the existing list instead of replacing it, so the instance that
     * getSearchContacts returned keeps showing the current rows.
     */
    override fun setSearchContacts(searchContacts: List<Contact>) {
        this.searchContacts.clear()
        this.searchContacts.addAll(searchContacts)
    }

    /**
     * Latest query text, passed to setupFilterAdapter whenever the adapter switches between
     * filtered and searched modes.
     */
    private var searchText = ""
    /**
     * File name confirmed in a save dialog. It is kept here because the folder-picker result
     * (301/302) comes back without it.
     */
    private var mFileName: String = ""
    /**
     * Ids still waiting to be deleted after a request went over Constant.MAX_DELETE_CONTACTS;
     * onContactsDeleted drains them batch by batch.
     */
    private var deleteContactIds: MutableList<String> = ArrayList()
    /**
     * Runnable most recently posted by onContactsChanged, kept so onDestroy can remove it from the
     * handler.
     */
    private var changedRunnable: ChangedRunnable? = null

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the presenter.
     * onDestroy sets it to null, which stops ChangedRunnable from posting itself again.
     */
    private var contactsChangedHandler: Handler? = Handler()

    /**
     * Task references are kept so onDestroy can cancel any that have not finished.
     */
    private var mFilterContactsTask: FilterContactsTask? = null
    private var mSearchContactsTask: SearchContactsTask? = null
    private var mSaveToVcfFileTask: SaveToVcfFileTask? = null
    private var mSaveToVcfFileSAFTask: SaveToVcfFileSAFTask? = null
    private var mGetPhoneContactsTask: GetPhoneContactsTask? = null
    private var mWriteContactsUriToFileTask: WriteContactsUriToFileTask? = null
    private var mGetVcfFileTask: GetVcfFilesTask? = null
    private var mDeleteContactsTask: DeleteContactsTask? = null
    private var mContactChangedController: ContactChangedController? = null

    override fun getContentContactsLayoutRes(): Int {
        return R.layout.content_contacts
    }

    override fun onCreate() {
        // Loads contacts with the progress bar as soon as the screen is created; getPhoneContacts
        // asks for permissions if they are missing.
        getPhoneContacts()
    }

    /**
     * Removes the temporary share file and cancels background tasks. Tasks still pending or
     * running are cancelled and cleared here, so none reaches the view after it is gone.
     */
    override fun onDestroy() {
        // storagePath is set only after a multi-contact share, so null means there is no temporary
        // file to remove.
        if (storagePath != null) {
            val file = File(storagePath!!)
            if (file.exists()) file.delete()
        }

        mView?.hideProgressBar()

        if (mFilterContactsTask != null
                && mFilterContactsTask!!.status
                != AsyncTask.Status.FINISHED
        ) {
            // cancel(true) also interrupts the task's worker thread. A FINISHED task is left alone
            // and its reference is kept.
            mFilterContactsTask!!.cancel(true)
            mFilterContactsTask = null
        }

        if (mGetPhoneContactsTask != null
                && mGetPhoneContactsTask!!.status
                != AsyncTask.Status.FINISHED
        ) {
            mGetPhoneContactsTask!!.cancel(true)
            mGetPhoneContactsTask = null
        }

        if (mSearchContactsTask != null
                && mSearchContactsTask!!.status
                != AsyncTask.Status.FINISHED
        ) {
            mSearchContactsTask!!.cancel(true)
            mSearchContactsTask = null
        }

        if (mGetVcfFileTask != null
                && mGetVcfFileTask!!.status
                != AsyncTask.Status.FINISHED
        ) {
            mGetVcfFileTask!!.cancel(true)
            mGetVcfFileTask = null
        }

        if (mSaveToVcfFileTask != null
                && mSaveToVcfFileTask!!.status
                != AsyncTask.Status.FINISHED
        ) {
            mSaveToVcfFileTask!!.cancel(true)
            mSaveToVcfFileTask = null
        }

        if (mSaveToVcfFileSAFTask != null
                && mSaveToVcfFileSAFTask!!.status
                != AsyncTask.Status.FINISHED
        ) {
            mSaveToVcfFileSAFTask!!.cancel(true)
            mSaveToVcfFileSAFTask = null
        }

        if (mWriteContactsUriToFileTask != null
                && mWriteContactsUriToFileTask!!.status
                != AsyncTask.Status.FINISHED
        ) {
            mWriteContactsUriToFileTask!!.cancel(true)
            mWriteContactsUriToFileTask = null
        }

        if (mDeleteContactsTask != null
                && mDeleteContactsTask!!.status
                != AsyncTask.Status.FINISHED
        ) {
            mDeleteContactsTask!!.cancel(true)
            mDeleteContactsTask = null
        }

        mContactChangedController?.onDestroy()

        // A ChangedRunnable keeps posting itself again every 4 s while selection mode is on, so it
        // is removed here along with the handler.
        if (changedRunnable != null) {
            contactsChangedHandler?.removeCallbacks(changedRunnable!!)
        }
        contactsChangedHandler = null
        changedRunnable = null

    }

    /**
     * Request codes: 100 shares contact info as text, 101 saves a text file after the info
     * settings screen, and 301/302 come back from the folder picker started by chooseFolder. Any
     * result other than RESULT_OK is ignored, except that 100 outside selection mode drops the
     * rows that the main menu selected for it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == REQUEST_SEND_CONTACT_INFORMATION && mView?.isSelectedMode() == false) deselectContacts()
            return
        }
        when (requestCode) {
            REQUEST_SEND_CONTACT_INFORMATION -> {
                // When the settings screen returns no extras, getIntExtra falls back to 0, which
                // means name plus number separated by a newline. If data itself is null, both
                // values are null, getBodyText matches no mode and the shared text is empty.
                sendContactInformation(
                        data?.getIntExtra(Constant.KEY_CONTACT_INFO_MODE, 0),
                        data?.getIntExtra(Constant.KEY_SEPARATED_BY_POSITION, 0)
                )
            }
            // Selection mode saves only the ticked rows; otherwise every shown row is saved. A
            // null selection state from the view skips the save.
            REQUEST_SAVE_TO_TEXT_FILE -> {
                mView?.let {
                    val selectedMode = it.isSelectedMode()
                    if (selectedMode != null) {
                        when {
                            selectedMode -> {
                                showConfirmSaveToTextFileDialog(
                                        ArrayList(searchContacts.filter { contact -> contact.isSelected }))
                            }
                            else -> {
                                showConfirmSaveToTextFileDialog(ArrayList(searchContacts))
                            }
                        }
                    }
                }

            }
            REQUEST_SAF_SAVE_TO_TEXT_FILE -> {
                // The picked tree URI arrives as data.data; without it nothing is saved.
                data?.data ?: return
                mView?.let {

                    val documentFile = it.fromTreeUri(data.data!!) ?: return
                    if (documentFile.canWrite()) {

                        // Only the read and write grant bits from the result can be persisted.
                        // Persisting them and storing the URI in AppSettings.treeUri lets
                        // checkGrantedSAF reuse the folder later without asking again.
                        val takeFlags: Int = data.flags and
                                (Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION)

                        it.takePersistableUriPermission(data.data!!, takeFlags)
                        AppSettings.treeUri = data.data.toString()

                        Log.d(ContactsPresenter::class.java.simpleName, "Tree Uri -> ${data.data}")

                        val selectedMode = it.isSelectedMode()
                        if (selectedMode != null) {
                            when {
                                selectedMode -> {
                                    // mFileName was set by the confirm dialog before the picker
                                    // opened. The text write is synchronous, so in selection mode
                                    // the selection is cleared right after it.
                                    saveToTextFileSAF(mFileName, ArrayList(searchContacts
                                            .filter { contact -> contact.isSelected }))
                                    deselectContacts()
                                }
                                else -> {
                                    saveToTextFileSAF(mFileName, ArrayList(searchContacts))
                                }
                            }
                        }

                    }

                }
            }
            REQUEST_SAF_SAVE_TO_VCF_FILE -> {
                data ?: return
                data.data?.let {
                    mView?.let { view ->
                        val documentFile = view.fromTreeUri(it) ?: return
                        if (documentFile.canWrite()) {
                            val takeFlags: Int = data.flags and
                                    (Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                            Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            view.takePersistableUriPermission(it, takeFlags)
                            AppSettings.treeUri = data.data.toString()
                            Log.d(ContactsPresenter::class.java.simpleName, "Tree Uri -> ${data.data}")

                            when (view.isSelectedMode()) {
                                true -> {
                                    // The VCF export runs in the background; the selection is
                                    // cleared later, from the result dialog in onSaveVcfFile.
                                    saveToVcfFileSAF(ArrayList(searchContacts
                                            .filter { contact -> contact.isSelected }), mFileName)
                                }
                                false -> saveToVcfFileSAF(ArrayList(searchContacts), mFileName)
                                null -> {}
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true for each request code handled below and false for any other.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        when (requestCode) {
            // The change check goes on whatever the user answered. The controller is created once
            // and reused on later checks.
            REQUEST_PERMISSION_CHECK_CHANGED_CONTACTS -> {
                mView?.getContentResolver()?.let { contactContentResolver ->
                    mContactChangedController = (mContactChangedController ?: ContactChangedController(contactContentResolver, this)).apply {
                        checkContactListChanged()
                    }
                }
                return true
            }
            REQUEST_PERMISSION_READ_CONTACTS -> {
                // Indices 0 and 1 follow the request order READ_CONTACTS, READ_EXTERNAL_STORAGE
                // used in getPhoneContacts; both must be granted before loading.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    getPhoneContacts()
                }

                return true
            }
            REQUEST_PERMISSION_SAVE_TO_TEXT_FILE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Once storage is granted, the flow resumes at the settings screen, whose
                    // result comes back as REQUEST_SAVE_TO_TEXT_FILE.
                    mView?.startActivityForResult(ContactInfoSettingsActivity::class.java, REQUEST_SAVE_TO_TEXT_FILE)
                }

                return true
            }
            REQUEST_PERMISSION_CALL_PHONE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                            && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        mView?.callPhoneNumber()
                    }
                }
                return true
            }
            REQUEST_PERMISSION_SAVE_TO_VCF_FILE -> {

                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The grant result does not say which menu item asked, so the contact set is
                    // chosen again from selection mode: ticked rows when it is on, every shown row
                    // when it is off.
                    when (mView?.isSelectedMode()) {
                        true -> {
                            prepareToSaveVCFFile(ArrayList(searchContacts
                                    .filter { contact -> contact.isSelected }))
                        }
                        false -> {
                            prepareToSaveVCFFile(ArrayList(searchContacts))
                        }
                        null -> {}
                    }
                }
                return true
            }
            REQUEST_PERMISSION_DELETE_CONTACT -> {

                // Same batching as deleteContacts, run once WRITE_CONTACTS has been granted.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showProgressDialog(R.string.deleting_contacts)
                    mView?.setEnabledSearchEditText(false)
                    val contactIds = searchContacts.filter { contact -> contact.isSelected }.mapNotNull { it.id }
                    if (contactIds.size > Constant.MAX_DELETE_CONTACTS) {
                        deleteContactByIds(ArrayList(contactIds.subList(0, Constant.MAX_DELETE_CONTACTS)), false)
                        deleteContactIds.addAll(contactIds.subList(Constant.MAX_DELETE_CONTACTS, contactIds.size))
                    } else {
                        deleteContactByIds(contactIds)
                    }
                }
                return true
            }
            REQUEST_PERMISSION_IMPORT_FROM_VCF_FILE -> {

                // Importing needs both READ_CONTACTS and READ_EXTERNAL_STORAGE, in the request
                // order used by the import menu item.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    importFromVcf()
                }
                return true
            }
        }
        return false
    }

    override fun checkContactListChanged() {
        mView?.let {
            // Both read permissions must already be granted. The controller is created once and
            // reports changes back through onContactsChanged. Otherwise the request with code 199
            // resumes the check in onRequestPermissionsResult.
            if (it.checkPermission(Manifest.permission.READ_CONTACTS)
                    && it.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                mContactChangedController = (mContactChangedController ?: ContactChangedController(it.getContentResolver(), this)).apply {
                    checkContactListChanged()
                }
            } else {
                it.requestPermissions(
                        arrayOf(
                                Manifest.permission.READ_CONTACTS,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        ), REQUEST_PERMISSION_CHECK_CHANGED_CONTACTS)
            }
        }
    }

    override fun onContactsChanged() {
        mView?.let {
            // Reloads without a progress bar. The anonymous listener takes this presenter's place
            // as receiver, so the new list does not go to onLoaded directly. Storing the task in
            // mGetPhoneContactsTask lets onDestroy cancel it.
            mGetPhoneContactsTask = GetPhoneContactsTask(
                    this,
                    WeakReference(it.getContentResolver()),
                    false,
                    object : OnContactsLoadedListener {
                        override fun onLoaded(actualList: List<Contact>) {
                            // Applied through the handler; deferred while contacts are being selected
                            changedRunnable = ChangedRunnable(actualList)
                            contactsChangedHandler?.post(changedRunnable!!)

                        }
                    }
            )
            mGetPhoneContactsTask?.execute()

        }
    }

    override fun onItemLongClick(position: Int) {
        // Negative positions are ignored.
        if (position < 0) return

        // Long-pressing an unselected row enters selection mode with that row ticked and switches
        // to the selection toolbar. Long-pressing a row that is already ticked only refreshes the
        // menu visibility.
        if (!searchContacts[position].isSelected) {
            mView?.setSelectedMode(true)
            searchContacts[position].isSelected = true
            mView?.notifyDataSetChanged()

            selectedRow++
            mView?.setSelectedCountText(R.string.selected, selectedRow)
            mView?.setToolBarVisibility(View.GONE, View.VISIBLE)
        }

        if (selectedRow == 0) {
            mView?.setSelectedMenuVisibility(View.GONE)
        } else {
            mView?.setSelectedMenuVisibility(View.VISIBLE)
        }
    }

    override fun onItemClick(position: Int) {
        if (position < 0) return

        // Toggles one row and moves the count with it: with 3 ticked, tapping a ticked row gives
        // 2. Reaching 0 hides the selection menu but does not leave selection mode.
        searchContacts[position].isSelected = !searchContacts[position].isSelected
        mView?.notifyDataSetChanged()

        selectedRow = when {
            searchContacts[position].isSelected -> selectedRow + 1
            else -> selectedRow - 1
        }
        mView?.setSelectedCountText(R.string.selected, selectedRow)

        if (selectedRow == 0) {
            mView?.setSelectedMenuVisibility(View.GONE)
        } else {
            mView?.setSelectedMenuVisibility(View.VISIBLE)
        }
    }

    override fun onClick(id: Int?) {
        when (id) {
            R.id.fabKeypad -> {
                mView?.showKeypadBottomSheet()
            }
            R.id.btnAddContact -> {
                mView?.resetExpandedPosition(true)
                mView?.createContact()
            }
            R.id.btnMenu -> {
                mView?.showMenuPopup()
            }
            R.id.btnSelectedMenu -> {
                mView?.showSelectedMenuPopup()
            }
            R.id.frMenuNavigation -> {
                mView?.openDrawer(Gravity.START)
            }
            R.id.rlSelect -> {
                // Works as a select-all toggle: with 10 rows and all 10 counted it clears every
                // row; with 7 counted it ticks all 10.
                if (selectedRow == searchContacts.size) {
                    selectContacts(0)
                } else {
                    selectContacts(searchContacts.size)
                }
            }
            R.id.btnShare -> {
                // Passes every shown row; shareContacts uses selectedRow to decide between sharing
                // one vCard URI and writing a file.
                shareContacts(selectedRow, ArrayList(searchContacts))
            }
            R.id.btnDelete -> {
                mView?.showConfirmDeleteContactsDialog(selectedRow, View.OnClickListener { deleteContacts() })
            }
            R.id.btnUpgrade -> {
                mView?.launchBillingFlow()
            }
            // Enters selection mode with nothing ticked, collapsing any expanded row and locking
            // the search box. action_select_all does the same with every row ticked.
            R.id.action_select -> {
                mView?.let {
                    it.resetExpandedPosition(false)
                    it.setToolBarVisibility(View.GONE, View.VISIBLE)
                    it.setSelectedMode(true)
                    it.setEnabledSearchEditText(false)
                }
                selectContacts(0)
            }
            R.id.action_select_all -> {
                mView?.let {
                    it.resetExpandedPosition(false)
                    it.setToolBarVisibility(View.GONE, View.VISIBLE)
                    it.setSelectedMode(true)
                    it.setEnabledSearchEditText(false)
                }
                selectContacts(searchContacts.size)
            }
            R.id.action_send_contact_info -> {
                // Uses the current selection. The sending happens in onActivityResult, which sends
                // the ticked rows and then deselects them.
                mView?.startActivityForResult(ContactInfoSettingsActivity::class.java, REQUEST_SEND_CONTACT_INFORMATION)
            }
            R.id.action_send_contacts_info -> {
                // Ticks every shown row first, so the whole list is sent.
                selectContacts(searchContacts.size)
                mView?.startActivityForResult(ContactInfoSettingsActivity::class.java, REQUEST_SEND_CONTACT_INFORMATION)

            }
            R.id.action_contacts_to_display -> {
                contactsToDisplay(ArrayList(phoneContacts))
            }
            R.id.action_save_to_vcf_file -> {
                mView?.let {
                    when {
                        // Saving to VCF uses the ticked rows, while export uses every shown row
                        // and does nothing on an empty list. Without write permission, both wait
                        // for REQUEST_PERMISSION_SAVE_TO_VCF_FILE.
                        it.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ->
                            prepareToSaveVCFFile(ArrayList(searchContacts
                                    .filter { contact -> contact.isSelected }))
                        else -> it.requestPermissions(
                                arrayOf(
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                ), REQUEST_PERMISSION_SAVE_TO_VCF_FILE)
                    }

                }
            }
            R.id.action_export_to_vcf_file -> {
                if (searchContacts.size == 0) return
                mView?.let {
                    when {
                        it.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) -> {
                            prepareToSaveVCFFile(ArrayList(searchContacts))
                        }
                        else -> it.requestPermissions(
                                arrayOf(
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                ), REQUEST_PERMISSION_SAVE_TO_VCF_FILE)
                    }

                }

            }
            R.id.action_save_to_text_file -> {
                mView?.let {
                    when {
                        it.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) -> {
                            // Text export opens the settings screen first; which rows to save is
                            // decided when its result returns.
                            it.startActivityForResult(ContactInfoSettingsActivity::class.java, REQUEST_SAVE_TO_TEXT_FILE)
                        }
                        else -> it.requestPermissions(
                                arrayOf(
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                ), REQUEST_PERMISSION_SAVE_TO_TEXT_FILE)

                    }

                }
            }
            R.id.action_export_to_text_file -> {
                if (searchContacts.size == 0) return
                mView?.let {
                    when {
                        it.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) -> {
                            it.startActivityForResult(ContactInfoSettingsActivity::class.java, REQUEST_SAVE_TO_TEXT_FILE)
                        }
                        else -> it.requestPermissions(
                                arrayOf(
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                ), REQUEST_PERMISSION_SAVE_TO_TEXT_FILE)
                    }

                }

            }
            R.id.action_import_from_vcf_file -> {
                mView?.let {
                    when {
                        // Importing needs both read permissions; otherwise it resumes after
                        // REQUEST_PERMISSION_IMPORT_FROM_VCF_FILE is granted.
                        it.checkPermission(Manifest.permission.READ_CONTACTS)
                                && it.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE) -> {
                            importFromVcf()
                        }
                        else -> it.requestPermissions(
                                arrayOf(
                                        Manifest.permission.READ_CONTACTS,
                                        Manifest.permission.READ_EXTERNAL_STORAGE
                                ), REQUEST_PERMISSION_IMPORT_FROM_VCF_FILE)
                    }
                }
            }
        }
    }

    override fun onNavigationItemSelected(itemId: Int) {
        when (itemId) {
            R.id.nav_upgrade -> {
                mView?.showBuyProVersionDialog()
            }

            R.id.nav_theme -> {
                mView?.showChooseThemeDialog()
            }
            R.id.nav_share_app -> {
                mView?.let {
                    val appPackageName = it.getPackageName()
                    val email: String = it.getString(R.string.subject_invitation_email)
                    // Formats with Locale.US, so the message does not depend on the device locale.
                    val message = String.format(
                            Locale.US,
                            it.getString(R.string.share_app_body_messages),
                            "https://play.google.com/store/apps/details?id=$appPackageName")

                    it.startShareIntent("message/rfc822", email, null, message)
                }

            }
            R.id.nav_rate_app -> {
                val appPackageName = mView?.getPackageName()
                // Tries the store app URI first. If an ActivityNotFoundException reaches this
                // catch, the web page opens instead.
                try {
                    mView?.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                } catch (e: ActivityNotFoundException) {
                    mView?.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(
                                    "https://play.google.com/store/apps/details?id=$appPackageName")))
                }
            }
            R.id.nav_contact_us -> {
                mView?.let {

                    it.startShareIntent("message/rfc822", it.getString(R.string.subject_feedback_email), arrayOf(it.getString(R.string.contact_email)), null)

                }
            }
            R.id.nav_more_app -> {
                mView?.showMoreApp()
            }

            R.id.nav_about_app -> {
                mView?.startActivity(AboutActivity::class.java)
            }
            R.id.nav_exit -> {
                mView?.finish()
            }
        }
        // The drawer closes after every item, including ids not listed above.
        mView?.closeDrawer(Gravity.START)
    }

    override fun onQueryTextChange(newText: String) {
        searchText = newText

        // An empty query restores the full filtered list at once and recomputes the group headers;
        // in selection mode it also clears the selection.
        if (newText.isEmpty()) {
            searchContacts.clear()
            searchContacts.addAll(filterContacts)
            updateGroupName()

            mView?.setupFilterAdapter(false, searchText)

            mView?.let {
                when (it.isSelectedMode()) {
                    true -> {
                        deselectContacts()
                    }
                    else -> {
                        it.notifyDataSetChanged()
                    }
                }
            }
        } else {
            // A non-empty query searches a copy of filterContacts in the background, so later
            // changes to that list do not reach the running search; results arrive in onSearch.
            mSearchContactsTask = SearchContactsTask(this, newText)
            mSearchContactsTask?.execute(ArrayList(filterContacts))
        }
    }

    override fun onRefresh() {
        mView?.let {
            // Pull-to-refresh reloads without the progress bar. In selection mode, or when the
            // mode is unknown, it only stops the spinner so the selection stays.
            when (it.isSelectedMode()) {
                false -> {
                    getPhoneContacts(false)
                }
                else -> {
                    it.setRefreshing(false)
                }
            }
        }

    }

    override fun getPhoneContacts(isShowProgressBar: Boolean) {
        mView?.let {
            // Needs READ_CONTACTS and READ_EXTERNAL_STORAGE, and the loaded list comes back to
            // onLoaded. Otherwise the permissions are requested with code 200 and
            // onRequestPermissionsResult loads again.
            if (it.checkPermission(Manifest.permission.READ_CONTACTS)
                    && it.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                if (mGetPhoneContactsTask != null || mGetPhoneContactsTask?.status
                        != AsyncTask.Status.RUNNING) {
                    mGetPhoneContactsTask = GetPhoneContactsTask(
                            this,
                            WeakReference(it.getContentResolver()),
                            isShowProgressBar,
                            this
                    )
                    mGetPhoneContactsTask?.execute()
                }
            } else {
                it.requestPermissions(
                        arrayOf(
                                Manifest.permission.READ_CONTACTS,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        ), REQUEST_PERMISSION_READ_CONTACTS)
            }
        }

    }

    override fun filterContactsByType(phoneContacts: List<Contact>) {
        mView?.let {
            // Passes the view's current account type list, whose checked flags decide which
            // accounts are kept; the result arrives in onFilter.
            mFilterContactsTask = FilterContactsTask(this, it.getContactTypeList())
            mFilterContactsTask?.execute(phoneContacts)
        }


    }

    override fun contactsToDisplay(phoneContacts: List<Contact>) {
        showProgressDialog()
        val contactTypeList = mView?.getContactTypeList()
        // Counts contacts per account, matching both type and name: an account holding 5 contacts
        // gets count 5.
        contactTypeList?.forEach { contactType ->
            contactType.count = phoneContacts.count {
                it.accountType == contactType.accountType
                        && it.accountName == contactType.accountName
            }
        }
        // Keys of the checked accounts, in the form "type-name", the same key shape that
        // updateContactTypeList uses.
        val contactTypeFilters = contactTypeList
                ?.filter { it.isChecked }
                ?.map { it.accountType + "-" + it.accountName }


        val isContactsWithData = mView?.contactsWithPhoneNumbers()
        val isContactsWithNoPhoneNumber = mView?.contactsWithNoPhoneNumber()

        // The checked state defaults to true when the view reports none.
        val itemWithData = ContactType(
                Constant.CONTACTS_WITH_PHONE_NUMBERS,
                mView?.getString(R.string.contacts_with_phone_numbers),
                isContactsWithData ?: true)
        // The two extra rows count contacts inside checked accounts only: with 3 numbered and 2
        // empty-number contacts there, the counts are 3 and 2. A null number counts in neither
        // row.
        itemWithData.count = phoneContacts.count {
            it.number.isNullOrEmpty().not() && contactTypeFilters?.contains(it.accountType + "-" + it.accountName) == true
        }

        val itemWithNoPhoneNumber = ContactType(
                Constant.CONTACTS_WITH_NO_PHONE_NUMBER,
                mView?.getString(R.string.contacts_with_no_phone_number),
                isContactsWithNoPhoneNumber ?: true
        )
        itemWithNoPhoneNumber.count = phoneContacts.count {
            it.number?.isEmpty() == true && contactTypeFilters?.contains(it.accountType + "-" + it.accountName) == true
        }

        contactTypeList?.add(itemWithData)
        contactTypeList?.add(itemWithNoPhoneNumber)

        contactTypeList?.let {
            // Confirming the dialog filters a copy of the given list again; the progress bar is
            // hidden once the dialog is shown.
            mView?.showContactsToDisplayDialog(phoneContacts, it, View.OnClickListener {
                filterContactsByType(ArrayList(phoneContacts))
            })
            dismissProgressDialog()
        }
    }

    private fun importFromVcf() {
        // From Android Q the user picks a file through the view's chooser. Older versions scan the
        // external storage root for ".vcf" files and report them in onGetVcfFiles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mView?.showVcfFileChooser()
        } else {
            val sdcard = Environment.getExternalStorageDirectory()
            getVcfFiles(sdcard, ".vcf")
        }

    }

    /**
     * The progress shown here is dismissed in onGetVcfFiles.
     */
    override fun getVcfFiles(dir: File, format: String) {
        mGetVcfFileTask = GetVcfFilesTask(this, dir, format)
        mGetVcfFileTask?.execute()

        showProgressDialog()
    }

    override fun prepareToSaveVCFFile(contacts: List<Contact>) {
        // Builds a suggested name with no extension. One contact named Ann gives "Ann_" plus
        // today's date in DateTimeUtils.PATTERN_DATE; an empty name gives "Contact_" plus the
        // date; zero or several contacts give "Contacts_" plus the date.
        val fileName = when (contacts.size) {
            1 -> {
                val contact = contacts[0]
                if (contact.name!!.isEmpty()) "Contact.vcf" else "${contact.name!!}.vcf"
            }
            else -> {
                "Contacts.vcf"
            }
        }
        // lastIndexOf cuts only the appended extension, so a name that itself contains ".vcf"
        // keeps it.
        val dotPosition = fileName.lastIndexOf(".vcf")
        val prefName = fileName.substring(0, dotPosition)

        val fullName = "${prefName}_${DateTimeUtils.formatDate(Date(), DateTimeUtils.PATTERN_DATE)}"

        mView?.showConfirmSaveToVCFFileDialog(fullName, contacts)
    }

    override fun handleSaveToVcfFile(contacts: List<Contact>, fileName: String) {
        // Stored before the check because checkGrantedSAF may open the folder picker, and the 302
        // result reads mFileName to finish the save.
        mFileName = fileName
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Without a usable saved folder, the picker opens and saving resumes in
            // onActivityResult.
            if (checkGrantedSAF(REQUEST_SAF_SAVE_TO_VCF_FILE)) {
                saveToVcfFileSAF(contacts, fileName)
            }
        } else {
            saveToVcfFile(contacts, fileName)
        }
    }

    private fun saveToVcfFileSAF(contacts: List<Contact>, fileName: String) {
        mSaveToVcfFileSAFTask = SaveToVcfFileSAFTask(mView, this, mFileName, contacts)
        mSaveToVcfFileSAFTask?.execute(fileName)

        // The progress bar is dismissed in onSaveVcfFile.
        showProgressDialog(R.string.exporting)
    }

    private fun saveToVcfFile(contacts: List<Contact>, fileName: String) {
        mSaveToVcfFileTask = SaveToVcfFileTask(mView, this, contacts)
        mSaveToVcfFileTask?.execute(fileName)

        showProgressDialog(R.string.exporting)
    }

    override fun showConfirmSaveToTextFileDialog(contacts: List<Contact>) {
        val fileName = when (contacts.size) {
            1 -> {
                val contact = contacts[0]
                if (contact.name!!.isEmpty()) "Contact.txt" else "${contact.name!!}.txt"
            }
            else -> {
                "Contacts.txt"
            }
        }
        val dotPosition = fileName.lastIndexOf(".txt")
        val prefName = fileName.substring(0, dotPosition)

        val fullName = "${prefName}_${DateTimeUtils.formatDate(Date(), DateTimeUtils.PATTERN_DATE)}"

        mView?.showConfirmSaveToTextFileDialog(fullName, contacts, object : OnClickEditTextDialog {
            override fun onClick(text: String) {
                // The save runs synchronously on this thread, so the progress bar brackets it. If
                // the folder picker opens instead, the bar is hidden at once and saving resumes in
                // onActivityResult.
                showProgressDialog()
                mFileName = text
                handleSaveToTextFile(text, contacts)
                dismissProgressDialog()
            }
        })
    }

    private fun handleSaveToTextFile(fileName: String, contacts: List<Contact>) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (checkGrantedSAF(REQUEST_SAF_SAVE_TO_TEXT_FILE)) {
                saveToTextFileSAF(fileName, contacts)
            }
        } else {
            saveToTextFile(fileName, contacts)
        }
    }

    private fun saveToTextFileSAF(fileName: String, contacts: List<Contact>): String? {
        var outputStream: OutputStream? = null
        try {
            val treeUri = mView?.fromTreeUri(Uri.parse(AppSettings.treeUri!!))
            val documentFile = treeUri!!.createFile("text/plain", "$fileName.txt")
            val uri = documentFile!!.uri

            outputStream = mView?.openOutputStream(uri, "w")
            // Mode and separator come from the view here, not from the settings result intent.
            val bodyText = getBodyText(contacts, mView?.contactInfoMode(), mView?.separatedByPosition())
            outputStream?.write(bodyText.toByteArray())

            this.onSaveTextFileCompleted(true, contacts.size, treeUri.name + File.separator + "$fileName.txt")
            return uri.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                outputStream?.flush()
                outputStream?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        this.onSaveTextFileCompleted(false, contacts.size, "")
        return null
    }

    private fun saveToTextFile(fileName: String, contacts: List<Contact>) {
        val contactInfoMode = mView?.contactInfoMode()
        val separatedByChecked = mView?.separatedByPosition()

        val sdcard = Environment.getExternalStorageDirectory()

        // Files go to a "simpleContacts" folder at the external storage root. A failed mkdirs is
        // only logged; the result of writeToFile decides which dialog appears.
        val folderPath = sdcard.absolutePath + File.separator + "simpleContacts"
        val fileFolder = File(folderPath)
        if (!fileFolder.exists()) {
            val wasSuccessful: Boolean = fileFolder.mkdirs()
            if (!wasSuccessful) {
                LogUtils.e("ALERT", "could not create the directories")
            }
        }

        val filePath = fileFolder.absolutePath
        val isSuccess = FileUtils.writeToFile(filePath, "$fileName.txt",
                getBodyText(contacts, contactInfoMode, separatedByChecked))

        this.onSaveTextFileCompleted(isSuccess, contacts.size, "$filePath${File.separator}$fileName.txt")
    }

    override fun deleteContacts() {
        mView?.let {
            if (it.checkPermission(Manifest.permission.WRITE_CONTACTS)) {
                showProgressDialog(R.string.deleting_contacts)
                // The search box stays locked while deleting; onContactsDeleted unlocks it after
                // the last batch.
                it.setEnabledSearchEditText(false)
                val contactIds = searchContacts.filter { contact -> contact.isSelected }.mapNotNull { it.id }
                // Large deletes go in batches. With a limit of 100 and 250 ticked rows, 100 ids go
                // now with the progress bar kept and 150 wait in deleteContactIds.
                // onContactsDeleted then sends 100 more, and finally the last 50 with the default
                // dismiss. Rows with a null id are skipped.
                if (contactIds.size > Constant.MAX_DELETE_CONTACTS) {
                    deleteContactByIds(ArrayList(contactIds.subList(0, Constant.MAX_DELETE_CONTACTS)), false)
                    deleteContactIds.addAll(contactIds.subList(Constant.MAX_DELETE_CONTACTS, contactIds.size))
                } else {
                    deleteContactByIds(contactIds)
                }

            } else {
                it.requestPermissions(
                        arrayOf(
                                Manifest.permission.WRITE_CONTACTS
                        ), REQUEST_PERMISSION_DELETE_CONTACT
                )
            }
        }
    }

    override fun deleteContactByIds(contactIds: List<String>, isDismissProgressDialog: Boolean) {
        mView?.let {
            // isDismissProgressDialog travels with the task and back into onContactsDeleted, so
            // intermediate batches keep the progress bar up.
            mDeleteContactsTask = DeleteContactsTask(
                    WeakReference(it.getContentResolver()), this, contactIds, isDismissProgressDialog
            )
            mDeleteContactsTask?.execute()
        }

    }

    override fun shareContacts(selectedRow: Int, searchContacts: List<Contact>) {
        // A single ticked row is shared as the provider's vCard URI for its lookup key, with no
        // file written; lastOrNull finds that ticked row.
        if (selectedRow == 1) {
            val contactUri = ContactsContract.Contacts.CONTENT_VCARD_URI
            val lookupKey = searchContacts.lastOrNull { contact -> contact.isSelected }?.lookupKey
            val uri = Uri.withAppendedPath(
                    contactUri,
                    lookupKey
            )
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/x-vcard"
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            val shareIntentChooser: Intent = Intent.createChooser(
                    shareIntent,
                    mView?.getString(R.string.app_name)
            )
            mView?.startActivity(shareIntentChooser)
            return
        }

        // Several rows are first written to Contacts.vcf in the app's external files directory,
        // replacing any earlier copy; onWriteCompleted then shares that file.
        val file = File(mView?.getExternalFilesDir(null), "Contacts.vcf")
        storagePath = file.absolutePath

        if (file.exists()) {
            file.delete()
        }

        if (storagePath != null) {
            mWriteContactsUriToFileTask = WriteContactsUriToFileTask(mView, this, storagePath!!)
            mWriteContactsUriToFileTask?.execute(searchContacts)

            showProgressDialog(R.string.preparing)
        }
    }

    /**
     * With isShowProgressBar false the call does nothing. stringRes 0 is passed when no message
     * resource is chosen.
     */
    fun showProgressDialog(stringRes: Int = 0, isShowProgressBar: Boolean = true) {
        if (isShowProgressBar) {
            mView?.showProgressBar(stringRes)
        }
    }

    private fun dismissProgressDialog() {
        mView?.hideProgressBar()
    }

    override fun onLoaded(actualList: List<Contact>) {
        // The view is marked as loaded first. The account list is merged before filtering because
        // FilterContactsTask reads the view's type list, so new accounts are already there and
        // checked.
        mView?.hasContactsLoaded = true

        dismissProgressDialog()

        phoneContacts.clear()
        phoneContacts.addAll(actualList)

        updateContactTypeList()

        filterContactsByType(ArrayList(phoneContacts))

        mView?.setRefreshing(false)
    }

    private fun sendContactInformation(contactInfoMode: Int?, separatedByPosition: Int?) {
        // Sends the ticked rows as plain text, then leaves selection mode.
        val contacts = searchContacts.filter { it.isSelected }
        val bodyText = getBodyText(contacts, contactInfoMode, separatedByPosition)

        mView?.startShareIntent(
                "text/plain",
                null,
                null,
                bodyText)

        deselectContacts()
    }

    private fun selectContacts(selectedRow: Int) {
        // Any non-zero value ticks every row and becomes the count, so callers pass
        // searchContacts.size for all and 0 for none: with 8 rows, selectContacts(8) ticks all 8
        // and shows 8.
        val isChecked = when (selectedRow) {
            0 -> {
                mView?.setSelectedMenuVisibility(View.GONE)
                mView?.setSelectedCheckbox(R.drawable.ic_check_box_outline_blank_white_24dp)
                false
            }
            else -> {
                mView?.setSelectedMenuVisibility(View.VISIBLE)
                mView?.setSelectedCheckbox(R.drawable.ic_check_box_white_24dp)
                true
            }
        }
        searchContacts.forEach { it.isSelected = isChecked }
        mView?.notifyDataSetChanged()

        this.selectedRow = selectedRow
        mView?.setSelectedCountText(R.string.selected, selectedRow)
    }

    /**
     * Gives the first contact of each run of equal first letters in normalName the header letter
     * and blanks it on the rest. It also marks the contact just before each new header as the end
     * of its group. For ANN, AMY, BOB: ANN gets "A", AMY gets "", BOB gets "B", and AMY is marked
     * as a group end. Runs form real groups only on a sorted list, as the list is after onFilter.
     */
    private fun updateGroupName() {
        var groupName = ""
        searchContacts.forEachIndexed { index, contact ->

            val name = contact.normalName.substring(0, 1)

            if (name.isNotEmpty() && Character.isDefined(name[0])) { // Only group by defined characters

                if (name != groupName) {
                    groupName = name
                    contact.groupName = groupName
                    // Mark the previous item as the end of its group
                    if (index > 0) {
                        searchContacts[index - 1].isEndGroup = true
                    }

                } else {
                    contact.groupName = ""
                }
            }

        }
    }

    override fun deselectContacts() {
        // Clears every flag and the count; the view resets its own mode and toolbar.
        searchContacts.forEach { contact -> contact.isSelected = false }
        selectedRow = 0
        mView?.deselectContacts()
    }

    /**
     * Appends accounts seen in phoneContacts that the saved list lacks, keyed as "type-name" and
     * checked by default. The LinkedHashMap drops duplicates and keeps first-seen order. For
     * example, contacts from one saved account plus two contacts from a new "Local Phone
     * Account-Phone" add one entry.
     */
    private fun updateContactTypeList() {
        mView?.let {
            val newContactTypes = arrayListOf<ContactType>()
            val accountTypeList = it.getContactTypeList().map { contactType ->  contactType.accountType + "-" + contactType.accountName}
            val accountTypes = LinkedHashMap<String, ContactType>()
            phoneContacts.forEach { contact ->
                if (accountTypeList.contains(contact.accountType + "-" + contact.accountName).not()) {
                    accountTypes[contact.accountType + "-" + contact.accountName] = ContactType(contact.accountType, contact.accountName, true)
                }
            }

            newContactTypes.addAll(it.getContactTypeList())
            newContactTypes.addAll(accountTypes.values)

            it.putContactTypeList(newContactTypes)

            // Reads each number flag with default true and writes it back, so the defaults are
            // stored on the first load.
            val isContactsWithData = it.getBoolean(Constant.KEY_CONTACTS_WITH_PHONE_NUMBERS, true)
            val isContactsWithNoPhoneNumber = it.getBoolean(Constant.KEY_CONTACTS_WITH_NO_PHONE_NUMBER, true)
            it.putBoolean(Constant.KEY_CONTACTS_WITH_PHONE_NUMBERS, isContactsWithData)
            it.putBoolean(Constant.KEY_CONTACTS_WITH_NO_PHONE_NUMBER, isContactsWithNoPhoneNumber)

        }
    }

    override fun onSearch(result: List<Contact>) {
        // Switches the adapter to search mode; group headers are not recomputed for search
        // results.
        mView?.setupFilterAdapter(true, searchText)

        searchContacts.clear()
        searchContacts.addAll(result)

        mView?.notifyDataSetChanged()
    }

    override fun onFilter(result: List<Contact>) {
        mView?.let {
            val isContactsWithData = it.getBoolean(Constant.KEY_CONTACTS_WITH_PHONE_NUMBERS, true)
            val isContactsWithNoPhoneNumber = it.getBoolean(Constant.KEY_CONTACTS_WITH_NO_PHONE_NUMBER, true)

            filterContacts.clear()
            // Both flags on keeps every contact. The no-number flag off keeps only numbered
            // contacts, and the numbers flag off keeps only empty-number contacts. With both off,
            // the second branch matches first, so only numbered contacts are kept.
            when {
                isContactsWithData && isContactsWithNoPhoneNumber -> filterContacts.addAll(result)
                isContactsWithNoPhoneNumber.not() -> filterContacts.addAll(result.filter { contact -> contact.number!!.isNotEmpty() })
                isContactsWithData.not() -> filterContacts.addAll(result.filter { contact -> contact.number!!.isEmpty() })
            }
            filterContacts.sort()

            searchContacts.clear()
            searchContacts.addAll(filterContacts)

            // The search hint shows how many contacts are listed.
            it.setQueryHintSearchView(R.string.search, searchContacts.size)
            updateGroupName()
            it.notifyDataSetChanged()

        }
    }

    override fun onContactsDeleted(result: Boolean, contactIds: List<String>, isDismissProgressDialog: Boolean) {
        if (isDismissProgressDialog) dismissProgressDialog()

        if (result) {
            // On success the deleted ids leave phoneContacts at once.
            val filterResult = phoneContacts.filter { contact -> contactIds.contains(contact.id) }
            phoneContacts.removeAll(filterResult)

            // While ids are still queued, the next batch of at most Constant.MAX_DELETE_CONTACTS
            // is sent and the method returns. Selection mode and the progress bar stay in place.
            if (deleteContactIds.size != 0) {
                if (deleteContactIds.size > Constant.MAX_DELETE_CONTACTS) {
                    deleteContactByIds(ArrayList<String>(deleteContactIds.subList(0, Constant.MAX_DELETE_CONTACTS)), false)
                    val newDeleteList = ArrayList<String>(deleteContactIds.subList(Constant.MAX_DELETE_CONTACTS, deleteContactIds.size))
                    deleteContactIds.clear()
                    deleteContactIds.addAll(newDeleteList)
                } else {
                    deleteContactByIds(ArrayList<String>(deleteContactIds))
                    deleteContactIds.clear()
                }
                return

            } else {
                updateContactTypeList()

                mView?.let {
                    it.setSelectedMode(false)
                    it.setToolBarVisibility(View.VISIBLE, View.GONE)
                    filterContactsByType(ArrayList(phoneContacts))

                    it.setEnabledSearchEditText(true)

                    // selectedRow still holds the total ticked before deleting: 1 gives "" and
                    // "was", 3 gives "s" and "were". It is reset to 0 after the dialog is shown.
                    val message = String.format(
                            it.getString(R.string.message_deleted_contacts),
                            selectedRow,
                            if (selectedRow > 1) "s" else "",
                            if (selectedRow > 1) "were" else "was"
                    )

                    it.showAlertDialog(R.string.delete_contacts,
                            R.drawable.ic_done_green,
                            message,
                            R.string.ok,
                            View.OnClickListener { })

                    selectedRow = 0
                }
            }
        } else {
            mView?.let {
                // On failure, the error dialog's OK reloads contacts, and any ids still queued are
                // dropped.
                it.showAlertDialog(R.string.error,
                        R.drawable.ic_failed,
                        it.getString(R.string.message_delete_contacts_error),
                        R.string.ok,
                        View.OnClickListener { getPhoneContacts() })

                deleteContactIds.clear()
            }
        }
    }

    override fun onGetVcfFiles(files: List<File>) {
        dismissProgressDialog()
        if (files.size == 0) {
            mView?.let {
                it.showAlertDialog(0, 0, it.getString(R.string.no_vcard_file_found), R.string.ok, View.OnClickListener
                { })
            }
        } else {
            // The first file is preselected; the presenter itself receives the choice in
            // onChoseVCards.
            val vcards = files.map { file -> VCardInfo(file.name, file.path, file.lastModified()) }.toList()
            vcards[0].isChecked = true
            mView?.showChooseVcardFileDialog(vcards, this)
        }
    }

    override fun onChoseVCards(vcfFile: File) {
        try {
            val vcIntent = Intent(Intent.ACTION_VIEW)
            // Wraps the file in a content URI from this FileProvider authority and grants read
            // access, so the app that handles text/x-vcard can open it; any failure shows a toast.
            val uri = mView?.getUriForFile("com.lorlavel.contactsapp.provider", vcfFile)

            vcIntent.setDataAndType(uri, "text/x-vcard")
            vcIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            mView?.startActivity(vcIntent)
        } catch (e: Exception) {
            mView?.showToast(R.string.cannot_take_action)
        }

    }

    override fun onSaveVcfFile(isSaveFileSuccess: Boolean, size: Int, path: String) {
        dismissProgressDialog()
        mView?.let {
            when (isSaveFileSuccess) {
                true -> {
                    val message = String.format(
                            it.getString(R.string.message_save_to_vcf_file_successful),
                            when (size) {
                                // The count shows "All" when every shown row was saved and there
                                // are several: 12 of 12 gives "All", "s", "were"; 1 of 12 gives 1,
                                // "", "was".
                                searchContacts.size -> if (size > 1) "All" else size
                                else -> size
                            },
                            if (size > 1) "s" else "",
                            if (size > 1) "were" else "was",
                            path)
                    val spannableString = SpannableString(message)
                    // Colours the path from just after "at:" up to, but not including, the last
                    // character.
                    val startPosition = message.indexOf("at:") + 3
                    val endPosition = message.length - 1
                    spannableString.setSpan(ForegroundColorSpan(Color.BLUE), startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    it.showAlertDialog(R.string.save_file, R.drawable.ic_done_green,
                            spannableString,
                            R.string.ok, View.OnClickListener { deselectContacts() }
                    )
                }
                false -> {
                    it.showAlertDialog(R.string.save_vcf_file, R.drawable.ic_failed,
                            it.getString(R.string.message_save_to_vcf_file_error),
                            R.string.ok, View.OnClickListener { deselectContacts() })
                }
            }
        }
    }

    override fun onWriteCompleted() {
        dismissProgressDialog()

        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/x-vcard"

        // shareContacts set storagePath before the write task started.
        val file = File(storagePath!!)
        mView?.let {
            val uri = it.getUriForFile("com.lorlavel.contactsapp.provider", file)

            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            val shareIntentChooser: Intent = Intent.createChooser(shareIntent, it.getString(R.string.share_namecard_via))

            it.startActivity(shareIntentChooser)
        }

    }

    private fun onSaveTextFileCompleted(isSaveFileSuccess: Boolean, size: Int, filePath: String) {
        mView?.let {
            when (isSaveFileSuccess) {
                true -> {
                    val message = String.format(
                            it.getString(R.string.message_save_to_text_file_successful),
                            when (size) {
                                // Same count wording as onSaveVcfFile: "All" only when every shown
                                // row was saved and there are several.
                                searchContacts.size -> if (size > 1) "All" else size
                                else -> size
                            },
                            if (size > 1) "s" else "",
                            if (size > 1) "were" else "was",
                            filePath)
                    val spannableString = SpannableString(message)
                    val startPosition = message.indexOf("at:") + 3
                    val endPosition = message.length - 1
                    spannableString.setSpan(ForegroundColorSpan(Color.BLUE), startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    it.showAlertDialog(R.string.save_text_file, R.drawable.ic_done_green,
                            spannableString,
                            R.string.ok, View.OnClickListener { deselectContacts() }
                    )
                }
                false -> {
                    it.showAlertDialog(R.string.save_text_file, R.drawable.ic_failed,
                            it.getString(R.string.message_save_to_vcf_file_error),
                            R.string.ok, View.OnClickListener { deselectContacts() })
                }
            }
        }
    }

    private fun getBodyText(contacts: List<Contact>, contactInfoMode: Int?, separatedByPosition: Int?): String {
        // Separator positions 2 to 5 pick a tab, " - ", " + " or " / ". Any other value, including
        // 0, 1 and null, gives a newline.
        val separated = when (separatedByPosition) {
            2 -> "\t"
            3 -> " - "
            4 -> " + "
            5 -> " / "
            else -> "\n"
        }

        val sb = StringBuffer()
        // Mode 0 writes name, separator and number; mode 1 writes only names; mode 2 writes only
        // numbers; any other mode leaves the text empty. Mode 0 with position 3 for Ann 123 and
        // Bob 456 gives "Ann - 123\nBob - 456", and trim drops the final newline.
        when (contactInfoMode) {
            0 -> {
                for (contact in contacts) {
                    sb.append(contact.name).append(separated).append(contact.number).append("\n")
                }
            }
            1 -> {
                for (contact in contacts) {
                    sb.append(contact.name).append("\n")
                }
            }
            2 -> {
                for (contact in contacts) {
                    sb.append(contact.number).append("\n")
                }
            }
        }
        return sb.toString().trim()
    }

    private fun checkGrantedSAF(requestCode: Int): Boolean {
        val treeUri = AppSettings.treeUri
        // A stored tree that is still writable counts as granted. Otherwise the picker opens with
        // requestCode, and false tells the caller to wait for onActivityResult.
        if (treeUri.isNullOrBlank().not()) {
            mView?.let {
                val documentFile = it.fromTreeUri(Uri.parse(treeUri))
                if (documentFile != null && documentFile.canWrite()) return true
            }
        }
        chooseFolder(requestCode)
        return false
    }

    private fun chooseFolder(requestCode: Int) {
        val takePathIntent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        mView?.startActivityForResult(takePathIntent, requestCode)
    }

    private inner class ChangedRunnable(private val actualList: List<Contact>) : Runnable {
        override fun run() {
            // A false or unknown selection mode applies the list through onLoaded. While selection
            // mode is on, the runnable posts itself again every 4000 ms until selection ends.
            if (mView?.isSelectedMode() != true) {
                onLoaded(actualList)

            } else {
                contactsChangedHandler?.postDelayed(this, 4000)
            }
        }
    }

}
