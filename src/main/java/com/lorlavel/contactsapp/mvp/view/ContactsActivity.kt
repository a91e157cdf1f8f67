/*
 * Runs the contacts list screen as a passive view: it inflates the content layout the presenter
 * chooses, forwards every click, search, refresh, navigation, list and permission event to that
 * presenter, and exposes display, dialog, preference and content-resolver operations the presenter
 * calls back. Preferences are read and written through a new ConfigManager on each access, so
 * nothing is cached here. When the app is not premium, an InAppBillingManager reports back to this
 * activity: finished setup triggers a purchase query, and a matching "pro_version" purchase is
 * saved and hides the upgrade drawer entry. Phone calls that lack permission store the number,
 * request permissions, and are dialed later through callPhoneNumber.
 */
package com.lorlavel.contactsapp.mvp.view

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.AssetFileDescriptor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.obsez.android.lib.filechooser.ChooserDialog
import com.lorlavel.contactsapp.BuildConfig
import com.lorlavel.contactsapp.R
import com.lorlavel.contactsapp.common.Constant
import com.lorlavel.contactsapp.activity.BaseActivity
import com.lorlavel.contactsapp.adapter.ContactAdapter
import com.lorlavel.contactsapp.common.sharedpreferences.ConfigManager
import com.lorlavel.contactsapp.controller.InAppBillingManager
import com.lorlavel.contactsapp.dialog.ChooseVCardFileDialog
import com.lorlavel.contactsapp.dialog.ContactsToDisplayDialog
import com.lorlavel.contactsapp.dialog.DialogUtils
import com.lorlavel.contactsapp.dialog.OnChoseVCardFiles
import com.lorlavel.contactsapp.dialog.OnClickEditTextDialog
import com.lorlavel.contactsapp.dialog.keypad.BottomKeypadFragment
import com.lorlavel.contactsapp.dialog.rate.AppRater
import com.lorlavel.contactsapp.listener.BillingUpdatedListener
import com.lorlavel.contactsapp.listener.OnItemClickListener
import com.lorlavel.contactsapp.listener.OnItemLongClickListener
import com.lorlavel.contactsapp.mvp.model.Contact
import com.lorlavel.contactsapp.mvp.model.ContactType
import com.lorlavel.contactsapp.mvp.model.VCardInfo
import com.lorlavel.contactsapp.mvp.presenter.ContactsPresenter
import com.lorlavel.contactsapp.mvp.presenter.IContactsPresenter
import com.lorlavel.contactsapp.mvp.presenter.REQUEST_PERMISSION_CALL_PHONE
import com.lorlavel.contactsapp.util.ContactUtils
import com.lorlavel.contactsapp.util.resourceId
import com.lorlavel.contactsapp.util.FileUtils
import com.lorlavel.contactsapp.util.KeyboardUtils
import com.lorlavel.contactsapp.widget.ClearableEditText
import com.lorlavel.contactsapp.widget.PopupWindowManager

import `in`.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView

import java.io.File
import java.io.FileNotFoundException
import java.io.OutputStream

import kotlinx.android.synthetic.main.activity_contacts.*

class ContactsActivity : BaseActivity(), ContactsView,
    NavigationView.OnNavigationItemSelectedListener, SearchView.OnQueryTextListener,
    OnItemClickListener, OnItemLongClickListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
    BillingUpdatedListener, PremiumFragment.PurchaseFlowListener, InAppBillingManager.OnSkuDetailsResponse,
    OnActionCallListener {

    // Created in onCreate and nulled in onDestroy; every forwarding call uses a safe call, so
    // events arriving after destroy are dropped.
    var presenter: IContactsPresenter? = null
    // Owns the selection and filter modes; onBackPressed and isSelectedMode read the selection
    // state from it.
    private var adapter: ContactAdapter? = null
    // General menu shown under btnMenu; the popup below serves selection mode under
    // btnSelectedMenu, and both report item clicks to this activity as listener.
    private var mPopupWindow: PopupWindowManager? = null
    private var mSelectedPopupWindow: PopupWindowManager? = null

    private lateinit var llProgressBar: LinearLayout
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var tvMessage: TextView
    private lateinit var searchView: SearchView
    override var hasContactsLoaded = false
    // Starts false so the first onResume after onCreate only arms it; a later resume with contacts
    // loaded triggers the change check.
    var needToCheckContactsHasChanged = false
    private lateinit var searchEditText: EditText
    private var mBillingManager: InAppBillingManager? = null
    // Cached by onResponse; launchBillingFlow uses it directly and otherwise queries the SKU
    // again.
    private var mSkuDetails: SkuDetails? = null
    // Number waiting for call permissions; set by onActionCall when a permission is missing and
    // dialed by callPhoneNumber, which skips it while empty.
    private var mNumber = ""
    /**
     * Runs the delayed hide of the progress panel; showProgressBar drops a hide still pending.
     */
    private val progressHandler = Handler()

    // The presenter must exist before inflation because it supplies the content layout id; the
    // views initView looks up live in that inflated layout, so addView has to run first.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contacts)

        presenter = ContactsPresenter(this)

        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // initView and presenter.onCreate only run when the presenter returns a layout resource.
        presenter?.getContentContactsLayoutRes()?.also {
            layoutInflater.inflate(it, null)
                .also {
                    frContentContacts.addView(it)
                }

            navView.setNavigationItemSelectedListener(this)

            initView()

            presenter?.onCreate()
        }

        // Premium users never get a billing manager, so every mBillingManager call below is a
        // no-op for them; the launch counter is bumped on every onCreate, including the one run by
        // recreate after a theme change.
        ConfigManager(this).also {
            if (it.isPremium()) hideProVersionMenuPopup()
            else mBillingManager = InAppBillingManager(this, this)

            it.addLaunchTimes()
        }
    }

    // Looks up views and wires listeners; swipeRefresh, llProgressBar, tvMessage and progressBar
    // are searched inside frContentContacts because they belong to the layout added there.
    private fun initView() {
        searchView = findViewById(R.id.searchView)
        swipeRefresh = frContentContacts.findViewById(R.id.swipeRefresh)
        llProgressBar = frContentContacts.findViewById(R.id.llProgressBar)
        tvMessage = frContentContacts.findViewById(R.id.tvMessage)
        progressBar = frContentContacts.findViewById(R.id.progressBar)

        val recyclerView = findViewById<IndexFastScrollRecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        // Without a presenter the adapter starts over an empty list.
        val searchContacts = presenter?.getSearchContacts() ?: arrayListOf()

        // This activity serves as the adapter's context, click listener and long-click listener,
        // so row events return to onItemClick and onItemLongClick.
        adapter = ContactAdapter(this, searchContacts, this, this, this)
        recyclerView.adapter = adapter
        // Hide the keypad button while scrolling down, show it again when scrolling up
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Positive dy means the list content moved up, that is, the user scrolled down;
                // any other value, including zero, shows the button.
                val fab = findViewById<FloatingActionButton>(R.id.fabKeypad)
                if (dy > 0) fab.hide() else fab.show()
                super.onScrolled(recyclerView, dx, dy)
            }
        })
        recyclerView.setIndexTextSize(12)
        recyclerView.setIndexBarColor(resourceId(this@ContactsActivity, R.attr.color_primary))
        recyclerView.setIndexBarCornerRadius(10)
        recyclerView.setIndexBarTransparentValue(0.8f)
        recyclerView.setIndexbarMargin(0f)
        recyclerView.setIndexbarWidth(40f)
        recyclerView.setPreviewPadding(0)
        recyclerView.setIndexBarTextColor(R.color.white)
        recyclerView.setPreviewTextSize(60)
        recyclerView.setPreviewColor(resourceId(this@ContactsActivity, R.attr.color_primary))
        recyclerView.setPreviewTextColor(R.color.white)
        recyclerView.setPreviewTransparentValue(0.6f)
        recyclerView.setIndexBarVisibility(true)
        recyclerView.setIndexBarStrokeVisibility(true)
        recyclerView.setIndexBarStrokeWidth(1)
        recyclerView.setIndexBarStrokeColor("#2B295F")
        recyclerView.setIndexbarHighLightTextColor("#33334c")
        recyclerView.setIndexBarHighLightTextVisibility(true)

        fabKeypad.setOnClickListener(this)
        searchView.setOnQueryTextListener(this)
        rlSelect.setOnClickListener(this)
        btnAddContact.setOnClickListener(this)
        btnMenu.setOnClickListener(this)
        btnShare.setOnClickListener(this)
        btnDelete.setOnClickListener(this)
        btnSelectedMenu.setOnClickListener(this)
        frMenuNavigation.setOnClickListener(this)
        swipeRefresh.setOnRefreshListener(this)

        // Both popups attach to rlRootView; their layouts and container ids differ so each holds
        // its own menu items.
        mPopupWindow = PopupWindowManager(
            this, rlRootView, R.layout.contact_popup, R.id.llPopupContact
        )
        mSelectedPopupWindow = PopupWindowManager(
            this, rlRootView, R.layout.contact_selected_popup, R.id.llSelectedPopupContact
        )

        // Ids in these arrays are the items the popups report to this activity's onClick, which
        // hands the id to the presenter.
        val menuId = arrayOf(
            R.id.action_select,
            R.id.action_select_all,
            R.id.action_send_contacts_info,
            R.id.action_contacts_to_display,
            R.id.action_export_to_text_file,
            R.id.action_export_to_vcf_file,
            R.id.action_import_from_vcf_file
        ).toIntArray()

        val selectedMenuId = arrayOf(
            R.id.action_send_contact_info,
            R.id.action_save_to_text_file,
            R.id.action_save_to_vcf_file
        ).toIntArray()

        mPopupWindow?.setOnMenuItemClickListener(menuId, this)
        mSelectedPopupWindow?.setOnMenuItemClickListener(selectedMenuId, this)

        // The SearchView's inner text field, kept so setEnabledSearchEditText can block typing,
        // for example while contacts are selected.
        searchEditText = searchView.findViewById(R.id.search_src_text)
    }

    override fun onResume() {
        super.onResume()
        (0 until navView.menu.size()).map {
            navView.menu.getItem(it).apply {
                isChecked = false
            }
        }

        // Trace: first resume after onCreate, flag false, so it becomes true with no check; a
        // later resume with hasContactsLoaded true calls checkContactListChanged; while contacts
        // are not loaded the flag is only set.
        if (!hasContactsLoaded || !needToCheckContactsHasChanged) {
            needToCheckContactsHasChanged = true
        } else {
            presenter?.checkContactListChanged()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is told first, then released so late callbacks hit the null checks.
        presenter?.onDestroy()
        presenter = null
    }

    override fun showProgressBar(stringRes: Int) {
        // Cancelling pending posts drops a hideProgressBar still waiting, so a quick
        // hide-then-show leaves the panel visible; a stringRes of 0 means no message line.
        progressHandler.removeCallbacksAndMessages(null)
        llProgressBar.visibility = View.VISIBLE
        if (stringRes == 0) {
            tvMessage.visibility = View.GONE
            tvMessage.text = ""
        } else {
            tvMessage.visibility = View.VISIBLE
            tvMessage.text = getString(stringRes)
        }
    }

    override fun hideProgressBar() {
        // The 400 ms delay keeps the progress panel from flickering when loading finishes almost
        // at once; a later showProgressBar inside that window cancels this pending post.
        progressHandler.postDelayed({
            llProgressBar.visibility = View.GONE
        }, 400)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // All activity results are handled by the presenter by request code.
        presenter?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // The presenter returns true when it handled the request code; with no presenter, or
        // false, the default handling runs.
        if (presenter == null || !presenter!!.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
            )
        ) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        menuInflater.inflate(R.menu.share_contacts, menu)
    }

    override fun onBackPressed() {
        // Back order: close an open drawer, else leave selection mode, else let the rating prompt
        // decide; super.onBackPressed only runs when appLaunched() returns false.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(
            GravityCompat.START
        )
        else {
            if (adapter?.isSelectedMode() == true) {
                presenter?.deselectContacts()
            } else if (!AppRater.StarBuilder(this, packageName)
                    .showDefault()
                    .minimumNumberOfStars(4)
                    .timesToLaunch(2)
                    .daysToWait(0)
                    .neverButton(null, null)
                    .notNowButton(
                        getString(R.string.star_not_now_button_text),
                        DialogInterface.OnClickListener { dialog, _ ->
                            dialog.dismiss()
                            finish()
                        })
                    .rateButton(getString(R.string.star_rate_button_text))
                    .message(getString(R.string.default_message))
                    .appLaunched()
            ) super.onBackPressed()
        }
    }

    override fun onItemLongClick(position: Int) {
        presenter?.onItemLongClick(position)
    }

    override fun onItemClick(position: Int) {
        presenter?.onItemClick(position)
    }

    override fun onClick(v: View?) {
        presenter?.onClick(v?.id)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        presenter?.onNavigationItemSelected(item.itemId)
        return true
    }

    override fun onRefresh() {
        presenter?.onRefresh()
    }

    // Returning false leaves submit to the SearchView's default handling; filtering happens per
    // change below.
    override fun onQueryTextSubmit(query: String?): Boolean {
        return false
    }

    // Each text change goes to the presenter, and returning true marks it handled.
    override fun onQueryTextChange(newText: String): Boolean {
        presenter?.onQueryTextChange(newText)
        return true
    }

    // Only checks; it never requests. Below API 23 permissions are granted at install, so it
    // returns true; otherwise it returns false when the permission is not granted.
    override fun checkPermission(permission: String): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
                return false
            }
        }
        return true
    }

    // Overload letting the presenter start a screen by class without building an Intent.
    override fun startActivityForResult(cls: Class<*>, requestCode: Int) {
        startActivityForResult(Intent(this, cls), requestCode)
    }

    // Each preference accessor creates its own ConfigManager over this context.
    override fun putBoolean(key: String, value: Boolean) {
        ConfigManager(this).putBoolean(key, value)
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return ConfigManager(this).getBoolean(key, defaultValue)
    }

    override fun putInt(key: String, value: Int) {
        ConfigManager(this).putInt(key, value)
    }

    override fun getInt(key: String, defaultValue: Int): Int {
        return ConfigManager(this).getInt(key, defaultValue)
    }

    override fun putContactTypeList(contactTypes: ArrayList<ContactType>) {
        ConfigManager(this).putContactTypeList(contactTypes)
    }

    // Parts passed as null are left out of the share intent; startChooser always lets the user
    // pick the receiving app.
    override fun startShareIntent(
        mimeType: String,
        subject: String?,
        addresses: Array<String>?,
        text: String?
    ) {
        ShareCompat.IntentBuilder.from(this).apply {
            setType(mimeType)
            addresses?.let { addresses -> setEmailTo(addresses) }
            subject?.let {
                setSubject(it)
            }
            text?.let { setText(it) }
        }.startChooser()
    }

    override fun setEnabledSearchEditText(isEnabled: Boolean) {
        searchEditText.isEnabled = isEnabled
    }

    override fun getContactTypeList(): ArrayList<ContactType> {
        // Wrapped in a new ArrayList so the presenter gets a mutable list of its own.
        return ArrayList(ConfigManager(this).getContactTypeList())
    }

    override fun contactsWithNoPhoneNumber(): Boolean {
        // Defaults to true, so contacts without phone numbers are included until the setting is
        // saved.
        return ConfigManager(this).getBoolean(
            Constant.KEY_CONTACTS_WITH_NO_PHONE_NUMBER,
            true
        )
    }

    override fun contactsWithPhoneNumbers(): Boolean {
        // Also defaults to true; with neither preference saved, both contact groups count.
        return ConfigManager(this).getBoolean(Constant.KEY_CONTACTS_WITH_PHONE_NUMBERS, true)
    }

    override fun contactInfoMode(): Int {
        // Both this and separatedByPosition default to 0 when nothing is stored.
        return ConfigManager(this).getInt(Constant.KEY_CONTACT_INFO_MODE, 0)
    }

    override fun separatedByPosition(): Int {
        return ConfigManager(this).getInt(Constant.KEY_SEPARATED_BY_POSITION, 0)
    }

    override fun showContactsToDisplayDialog(
        phoneContacts: List<Contact>,
        accountTypes: List<ContactType>,
        onClickListener: View.OnClickListener
    ) {
        ContactsToDisplayDialog(this, phoneContacts, accountTypes, onClickListener).show()
    }

    // The edit field starts with the suggested name; on confirm the keyboard is hidden, then the
    // typed name and the same contacts go to presenter.handleSaveToVcfFile.
    override fun showConfirmSaveToVCFFileDialog(fileName: String, contacts: List<Contact>) {
        val editText = ClearableEditText(this).apply {
            setText(fileName)
        }

        DialogUtils.showConfirmEditTextDialog(
            this, editText, "", R.drawable.ic_info_light_blue_24dp,
            getString(R.string.enter_vcf_file_name), getString(R.string.ok), getString(R.string.cancel),
            object : OnClickEditTextDialog {
                override fun onClick(text: String) {
                    KeyboardUtils.hideSoftKeyboard(this@ContactsActivity, editText)
                    presenter?.handleSaveToVcfFile(contacts, text)
                }
            })
    }

    // Unlike the VCF variant, the caller supplies the confirm listener, so the presenter decides
    // what happens with the typed name.
    override fun showConfirmSaveToTextFileDialog(
        fileName: String,
        contacts: List<Contact>,
        onClickListener: OnClickEditTextDialog
    ) {
        val editText = ClearableEditText(this).apply {
            setText(fileName)
        }

        DialogUtils.showConfirmEditTextDialog(
            this,
            editText,
            "",
            R.drawable.ic_info_light_blue_24dp,
            getString(R.string.enter_text_file_name),
            getString(R.string.ok),
            getString(R.string.cancel),
            onClickListener
        )
    }

    override fun getUriForFile(authority: String, file: File): Uri {
        // The provider authority is built as APPLICATION_ID + ".provider", and the URI comes from
        // that.
        return FileProvider.getUriForFile(this, BuildConfig.APPLICATION_ID + ".provider", file)
    }

    override fun writeToFile(uri: Uri, path: String): Boolean {
        // Returns FileUtils' success flag for writing the file at path into the given uri.
        return FileUtils.writeToFile(contentResolver, uri, path)
    }

    // Share, delete and selected-menu icons always change visibility together.
    override fun setSelectedMenuVisibility(visibility: Int) {
        ivShare.visibility = visibility
        btnDelete.visibility = visibility
        ivSelectedMenu.visibility = visibility
    }

    override fun setSelectedCheckbox(resId: Int) {
        ivSelect.setImageResource(resId)
    }

    override fun setupFilterAdapter(isFilterMode: Boolean, searchText: String) {
        adapter?.setFilterMode(isFilterMode)
        adapter?.setSearchText(searchText)
    }

    override fun notifyDataSetChanged() {
        // Collapses any expanded row without its own notify, so the one full notify below redraws
        // everything once.
        adapter?.resetExpandedPosition(false)
        adapter?.notifyDataSetChanged()
    }

    override fun setRefreshing(isRefreshing: Boolean) {
        swipeRefresh.isRefreshing = isRefreshing
    }

    override fun setSelectedCountText(stringRes: Int, selectedRow: Int) {
        // The selected count fills the placeholder in stringRes.
        tvSelectedCount.text = getString(stringRes, selectedRow)
    }

    override fun setToolBarVisibility(toolBarVisibility: Int, selectedToolBarVisibility: Int) {
        rlToolbar.visibility = toolBarVisibility
        rlSelectedToolbar.visibility = selectedToolBarVisibility
    }

    override fun setQueryHintSearchView(stringRes: Int, totalContacts: Int) {
        // The total contact count is formatted into the search hint.
        searchView.queryHint = getString(stringRes, totalContacts)
    }

    override fun showMenuPopup() {
        mPopupWindow?.show(btnMenu)
    }

    override fun showSelectedMenuPopup() {
        mSelectedPopupWindow?.show(btnSelectedMenu)
    }

    override fun openDrawer(gravity: Int) {
        drawerLayout.openDrawer(gravity)
    }

    override fun closeDrawer(gravity: Int) {
        drawerLayout.closeDrawer(gravity)
    }

    override fun showAlertDialog(
        titleRes: Int,
        icon: Int,
        message: String,
        positiveButtonRes: Int,
        onClickListener: View.OnClickListener
    ) {
        // A titleRes of 0 gives an empty title; the icon argument is not passed on, and there is
        // no negative button or listener.
        DialogUtils.showAlertDialog(
            this,
            if (titleRes == 0) "" else getString(titleRes),
            message,
            getString(positiveButtonRes),
            null,
            onClickListener,
            null
        )
    }

    override fun showAlertDialog(
        titleRes: Int,
        icon: Int,
        message: SpannableString,
        positiveButtonRes: Int,
        onClickListener: View.OnClickListener
    ) {
        DialogUtils.showAlertDialog(
            this,
            if (titleRes == 0) "" else getString(titleRes),
            message,
            getString(positiveButtonRes),
            null,
            onClickListener,
            null
        )
    }

    override fun showConfirmDeleteContactsDialog(
        selectedRow: Int,
        onClickListener: View.OnClickListener
    ) {
        // Trace: selectedRow 1 passes "" as the second format argument and 3 passes "s", after the
        // count as the first.
        DialogUtils.showAlertDialog(
            this,
            getString(R.string.delete_contacts),
            String.format(
                getString(R.string.message_delete_contacts),
                selectedRow,
                if (selectedRow > 1) "s" else ""
            ),
            getString(R.string.delete),
            getString(R.string.cancel),
            onClickListener,
            null
        )
    }

    override fun showChooseVcardFileDialog(
        vCards: List<VCardInfo>,
        onChoseVCardFiles: OnChoseVCardFiles
    ) {
        ChooseVCardFileDialog(this, vCards, onChoseVCardFiles).show()
    }

    // File picker for importing: only files ending in "vcf" are listed, folder options are off,
    // and the title follows the current directory.
    override fun showVcfFileChooser() {
        ChooserDialog(this, R.style.FileChooserStyle)
            .withResources(
                R.string.title_choose_vcf_file,
                R.string.title_choose,
                R.string.dialog_cancel
            )
            .withOptionResources(
                R.string.option_create_folder,
                R.string.options_delete,
                R.string.new_folder_cancel,
                R.string.new_folder_ok
            )
            .disableTitle(false)
            .enableOptions(false)
            .titleFollowsDir(true)
            .displayPath(true)
            .apply {
                enableDpad(true)
                withFilter(false, false, "vcf")
                // The chosen file goes to presenter.onChoseVCards.
                withChosenListener { _, dirFile -> presenter?.onChoseVCards(dirFile) }
                withIcon(R.mipmap.ic_folder)
                withDateFormat("dd MMMM yyyy")
                // Back inside the chooser steps up a directory through goBack.
                withOnBackPressedListener {
                    goBack()
                }
            }
            .show()
    }

    // Selection mode is switched off before the redraw so rows rebind outside selection; then the
    // normal toolbar returns and search is enabled again.
    override fun deselectContacts() {
        setSelectedMode(false)
        adapter?.notifyDataSetChanged()
        rlSelectedToolbar.visibility = View.GONE
        rlToolbar.visibility = View.VISIBLE
        setEnabledSearchEditText(true)
    }

    override fun isSelectedMode(): Boolean? {
        // Null when there is no adapter, which callers must treat separately from false.
        return adapter?.isSelectedMode()
    }

    override fun setSelectedMode(isSelected: Boolean) {
        adapter?.setSelectMode(isSelected)
    }

    override fun startActivity(cls: Class<*>) {
        startActivity(Intent(this, cls))
    }

    override fun resetExpandedPosition(isNotify: Boolean) {
        adapter?.resetExpandedPosition(isNotify)
    }

    override fun createContact() {
        ContactUtils.createContact(this)
    }

    // The result of queryPurchases arrives in onPurchasesQueried.
    override fun onBillingClientSetupFinished() {
        mBillingManager?.queryPurchases()
    }

    // Only a purchase for this package with SKU "pro_version" in the PURCHASED state counts; the
    // first match is saved, a toast is shown, the premium sheet closed and the upgrade entry
    // hidden, and return skips the rest.
    override fun onPurchasesUpdated(purchases: List<Purchase>) {
        purchases.forEach {
            if (it.packageName.equals(BuildConfig.APPLICATION_ID, ignoreCase = true) &&
                it.sku.equals("pro_version", ignoreCase = true) &&
                it.purchaseState == Purchase.PurchaseState.PURCHASED
            ) {
                ConfigManager(this).setPurchase(it)
                showUpgradeProSuccessfulDialog()
                hideProVersionMenuPopup()
                return
            }
        }
    }

    override fun onConsumeFinished(token: String?, result: BillingResult?) {
    }

    // Saves the first matching purchase, then checks isPremium, so the upgrade entry also hides
    // for a purchase stored before this query.
    override fun onPurchasesQueried(result: Purchase.PurchasesResult?) {
        result?.let {
            val purchases = it.purchasesList

            // A null purchase list leaves stored state and the menu unchanged.
            if (purchases != null) {
                val config = ConfigManager(this)
                for (purchase in purchases) {
                    if (purchase.packageName.equals(BuildConfig.APPLICATION_ID, ignoreCase = true) &&
                        purchase.sku.equals("pro_version", ignoreCase = true) &&
                        purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                    ) {
                        config.setPurchase(purchase)
                        break
                    }
                }
                if (config.isPremium()) hideProVersionMenuPopup()
            }
        }
    }

    override fun showMoreApp() {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.play_more_apps))
            )
        )
    }

    // Hides the drawer's upgrade entry; called at creation for premium users and after a purchase
    // is saved.
    private fun hideProVersionMenuPopup() {
        navView.menu.findItem(R.id.nav_upgrade).isVisible = false
    }

    override fun showChooseThemeDialog() {
        DialogUtils.showSelectThemeDialog(this, ::onChooseTheme)
    }

    private fun showUpgradeProSuccessfulDialog() {
        Toast.makeText(this, "Upgrade Pro Successful", Toast.LENGTH_LONG).show()
        // Looks the sheet up by the tag showBuyProVersionDialog uses, and dismisses it only if it
        // is showing.
        val fragment = supportFragmentManager.findFragmentByTag("PremiumFragment")
        if (fragment is PremiumFragment) {
            fragment.dismiss()
        }
    }

    override fun showToast(messageResId: Int) {
        Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).show()
    }

    // Passes this activity as SKU listener, so onResponse caches the details for
    // launchBillingFlow.
    override fun initPurchaseFlow() {
        val skuList = ArrayList<String>()
        skuList.add("pro_version")
        mBillingManager?.initiatePurchaseFlow(skuList, BillingClient.SkuType.INAPP, this)
    }

    // Trace: with details cached, the purchase screen opens at once; without them a query runs
    // with a null listener, so onResponse is not called and nothing is cached by this call.
    override fun launchBillingFlow() {
        val skuDetails = mSkuDetails
        if (skuDetails != null) {
            mBillingManager?.launchBillingFlow(skuDetails)
        } else {
            val skuList = ArrayList<String>()
            skuList.add("pro_version")
            mBillingManager?.initiatePurchaseFlow(skuList, BillingClient.SkuType.INAPP, null)
        }
    }

    // Ignored once finishing; otherwise the details are cached and the price is broadcast under
    // action "action_show_price" with extra "price".
    override fun onResponse(skuDetails: SkuDetails) {
        if (isFinishing) return
        mSkuDetails = skuDetails
        sendBroadcast(Intent().setAction("action_show_price").putExtra("price", skuDetails.price))
    }

    override fun showBuyProVersionDialog() {
        // The "PremiumFragment" tag is what showUpgradeProSuccessfulDialog searches for.
        PremiumFragment.newInstance().show(supportFragmentManager, "PremiumFragment")
    }

    override fun showKeypadBottomSheet() {
        // The tag is the literal string "javaClass".
        BottomKeypadFragment.newInstance(this).show(supportFragmentManager, "javaClass")
    }

    // Both CALL_PHONE and READ_PHONE_STATE must be granted to dial now; otherwise the number is
    // kept and both are requested under REQUEST_PERMISSION_CALL_PHONE, whose result reaches the
    // presenter through onRequestPermissionsResult.
    override fun onActionCall(number: String) {
        if (checkPermission(Manifest.permission.CALL_PHONE) && checkPermission(Manifest.permission.READ_PHONE_STATE)) {
            ContactUtils.call(this, number)
        } else {
            mNumber = number
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE),
                REQUEST_PERMISSION_CALL_PHONE
            )
        }
    }

    override fun callPhoneNumber() {
        // Dials the number stored by onActionCall; an empty number does nothing.
        if (mNumber.isNotEmpty()) ContactUtils.call(this, mNumber)
    }

    // Wraps a directory picked through the storage access framework; may return null.
    override fun fromTreeUri(treeUri: Uri): DocumentFile? {
        return DocumentFile.fromTreeUri(this, treeUri)
    }

    override fun takePersistableUriPermission(treeUri: Uri, takeFlags: Int) {
        // Keeps access to the picked directory after a restart, using the flags the caller passes.
        contentResolver.takePersistableUriPermission(treeUri, takeFlags)
    }

    // The annotation declares the resolver's FileNotFoundException for callers written in Java.
    @Throws(FileNotFoundException::class)
    override fun openOutputStream(uri: Uri, mode: String): OutputStream? {
        return contentResolver.openOutputStream(uri, mode)
    }

    @Throws(FileNotFoundException::class)
    override fun openAssetFileDescriptor(uri: Uri, mode: String): AssetFileDescriptor? {
        return contentResolver.openAssetFileDescriptor(uri, mode)
    }

    private fun onChooseTheme(position: Int) {
        // The theme index is saved first, so the onCreate run by recreate builds the screen with
        // the new theme.
        ConfigManager(this).setThemeIndex(position)
        recreate()
    }
}
