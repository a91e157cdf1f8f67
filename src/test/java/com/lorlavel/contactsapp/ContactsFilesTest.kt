/*
 * End-to-end Robolectric tests of the contact list screen over a stubbed contacts provider. Each
 * test opens ContactsActivity over given rows, drives it by clicking views, popup items and dialog
 * buttons, and checks dialog messages, the names the presenter offers, files written to external
 * storage and the intents started. The helpers near the top build the screen (open), run queued
 * main-thread work (idle) and read back vCard names (cards). The rule tests further down call
 * presenter methods, FileUtils and SaveToVcfFileTask directly. open must run first in each test,
 * because the other helpers read the activity it sets.
 */
package com.lorlavel.contactsapp

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_CONTACTS
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.database.ContentObserver
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.lorlavel.contactsapp.activity.ContactInfoSettingsActivity
import com.lorlavel.contactsapp.asynctask.SaveToVcfFileTask
import com.lorlavel.contactsapp.common.Config
import com.lorlavel.contactsapp.common.sharedpreferences.ConfigManager
import com.lorlavel.contactsapp.host.ContactsProviderStub
import com.lorlavel.contactsapp.listener.OnSaveVcfFileListener
import com.lorlavel.contactsapp.mvp.model.Contact
import com.lorlavel.contactsapp.mvp.view.ContactsActivity
import com.lorlavel.contactsapp.util.FileUtils
import com.lorlavel.contactsapp.widget.ClearableEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Sharing, deleting, saving to and importing from files, and the contacts shown, as the user does them. */
@RunWith(RobolectricTestRunner::class)
class ContactsFilesTest {

    private lateinit var contacts: ContactsProviderStub
    private lateinit var controller: ActivityController<ContactsActivity>
    private lateinit var activity: ContactsActivity
    /**
     * The non-null assertion means the helpers only work after open has created the activity.
     */
    private val presenter get() = activity.presenter!!
    private val storage get() = Environment.getExternalStorageDirectory()
    /**
     * Formatted in the default locale when the test object is built; suggested file names end with
     * it, as in Bob_ followed by year-month-day.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    /** Opens the list over these contacts ("name, number, account type, account name") with the read grants. */
    private fun open(lines: List<String>, vararg grants: String) {
        // FileProvider keeps each authority's folders in a static cache; each test has new ones.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        // The two read grants are always passed and any extra ones follow; the returned stub is
        // what fill loads the lines into.
        contacts = HostFixture.start(READ_CONTACTS, READ_EXTERNAL_STORAGE, *grants)
        HostFixture.fill(contacts, lines)
        // setup takes the activity through create, start and resume, so its contact loading begins
        // here.
        controller = Robolectric.buildActivity(ContactsActivity::class.java).setup()
        activity = controller.get()
        // Loading is asynchronous; settle's result must be true, meaning the list reached one name
        // per input line, e.g. 3 for three lines.
        assertTrue(HostFixture.settle { shown().size == lines.size })
    }

    /**
     * Names of the contacts the presenter currently offers for display, in its order.
     */
    private fun shown() = presenter.getSearchContacts().map { it.name }
    /**
     * Runs everything queued on the main looper, so posted UI work and the effects of clicks are
     * applied before asserting.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun tap(id: Int) = activity.findViewById<View>(id).performClick().also { idle() }
    /**
     * Idles first so that row i has been bound and laid out; a row that has no holder fails the
     * test with a NullPointerException.
     */
    private fun row(list: RecyclerView, i: Int): View = idle().let { list.findViewHolderForAdapterPosition(i)!!.itemView }
    /**
     * rlContactInfo is the part of a contact row that takes clicks: a long click starts the
     * selection, and a plain click then adds to it.
     */
    private fun contactRow(i: Int): View = row(activity.findViewById(R.id.recyclerView), i).findViewById(R.id.rlContactInfo)

    /** Opens a header popup and picks one of its items. */
    private fun menu(button: Int, item: Int) {
        tap(button)
        // The application's latest popup window is searched, so only the menu just opened is used.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(item).performClick()
        idle()
    }

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    /**
     * Null when no dialog is showing or it has no tvMessage view, so a dialog that has closed
     * cannot match an old message.
     */
    private fun message() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.tvMessage)?.text?.toString()
    /**
     * Waits through settle and then asserts, so a timeout reports the text that was actually
     * shown.
     */
    private fun waitMessage(text: String) = HostFixture.settle { message() == text }.also { assertEquals(text, message()) }
    /**
     * Depth-first list of a view and all of its descendants, with the root first.
     */
    private fun views(v: View): List<View> = listOf(v) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * single() fails unless the dialog holds exactly one ClearableEditText.
     */
    private fun nameField() = views(dialog().window!!.decorView).filterIsInstance<ClearableEditText>().single()

    /** Types a name into the file name dialog and presses OK; true when the dialog closed. */
    private fun enterName(name: String): Boolean {
        val dialog = dialog() as AlertDialog
        nameField().setText(name)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // A dialog that is still open means the name was refused, as it is for an empty name.
        return !dialog.isShowing
    }

    /**
     * After the picker is answered, its recorded request is taken off, so later peeks see only new
     * requests.
     */
    private fun pickFolder() = assertTrue(HostFixture.answerFolderPicker(activity)).also { shadowOf(activity).nextStartedActivityForResult }
    /**
     * Counts the rows of the contacts table through the activity's resolver, which is what the
     * provider holds now.
     */
    private fun count() = activity.contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)!!.use { it.count }
    private fun read(uri: Uri) = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
    /**
     * Takes each FN value up to its carriage return, since vCard lines end in CRLF; "FN:Ann\r\n"
     * gives Ann.
     */
    private fun cards(text: String) = Regex("FN:(.*)\r").findAll(text).map { it.groupValues[1] }.toList()
    /**
     * The chooser wraps the real share intent in EXTRA_INTENT, and the file's uri is that intent's
     * EXTRA_STREAM.
     */
    private fun stream(chooser: Intent): Uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra(Intent.EXTRA_STREAM)!!

    @Test
    fun shareSelected_oneSharesItsVCardUri_severalAFileThroughTheFileProvider() {
        open(listOf("Ann, 111", "Bob, 222", "Cy, 333"))
        // A long click starts the selection with Ann; sharing a single contact is expected to give
        // a stream holding one card.
        contactRow(0).performLongClick()
        tap(R.id.btnShare)
        val one = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, one.action)
        assertEquals(listOf("Ann"), cards(read(stream(one))))

        // Adds Cy to the selection, so two contacts now go into one shared file.
        contactRow(2).performClick()
        repeat(2) { // the file is made anew each time
            tap(R.id.btnShare)
            assertTrue(HostFixture.settle { shadowOf(activity).peekNextStartedActivity() != null })
            val uri = stream(shadowOf(activity).nextStartedActivity)
            // The file is shared through the FileProvider path app_files under the name
            // Contacts.vcf.
            assertEquals("content://com.lorlavel.contactsapp.provider/app_files/Contacts.vcf", uri.toString())
            assertEquals(listOf("Ann", "Cy"), cards(read(uri)))
        }
        // The same file in the app's external files folder holds the last share; destroying the
        // activity is expected to delete it.
        val file = File(activity.getExternalFilesDir(null), "Contacts.vcf")
        assertEquals(listOf("Ann", "Cy"), cards(file.readText()))
        controller.destroy()
        assertFalse(file.exists())
    }

    @Test
    fun deleteSelected_afterTheConfirmDialog() {
        open(listOf("Ann, 111", "Bob, 222", "Cy, 333"), WRITE_CONTACTS)
        contactRow(0).performLongClick()
        contactRow(1).performClick()
        tap(R.id.btnDelete)
        // The message counts the selection, two contacts here.
        assertEquals("Delete 2 selected contacts? This cannot be undone.", message())
        dialog().findViewById<View>(R.id.btnOk).performClick()
        waitMessage("2 contacts were deleted.")
        // Both the list and the provider lose Ann and Bob, and the toolbar shows again, so
        // selection mode has ended.
        assertEquals(listOf("Cy"), shown())
        assertEquals(1, count())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rlToolbar).visibility)
    }

    /** The settings screen the text save starts: the user picks " - " and presses Done. */
    private fun settingsDone() {
        // The text save first starts the settings screen for a result; that request is taken here
        // and the screen is built from its intent.
        val settings = shadowOf(activity).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(ContactInfoSettingsActivity::class.java, settings.intent).setup().get()
        screen.findViewById<View>(R.id.rlMinusSign).performClick()
        screen.findViewById<View>(R.id.btnDone).performClick()
        // The screen's result code and intent are passed back to the list activity by hand.
        shadowOf(activity).receiveResult(settings.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        idle()
    }

    @Test
    fun saveSelectedThenExportAllToTextFile_namedInADialog_theFolderIsPickedOnce() {
        open(listOf("Ann, 111", "Bob, 222", "Cy, 333"), WRITE_EXTERNAL_STORAGE)
        contactRow(1).performLongClick()
        menu(R.id.btnSelectedMenu, R.id.action_save_to_text_file)
        settingsDone()
        // With one contact selected, the suggested name is that contact's name plus today's date.
        assertEquals("Bob_$today", nameField().text.toString())
        assertFalse(enterName(""))
        assertEquals("Please enter a file name", nameField().error)
        // Surrounding spaces are expected to be trimmed, so the file is saved as bob.txt.
        assertTrue(enterName("  bob "))
        // No folder has been chosen yet, so the folder picker is answered here.
        pickFolder()
        waitMessage("1 contact was saved at: Download/bob.txt.")
        // With " - " chosen, each line is the name, the separator and the number.
        assertEquals("Bob - 222", File(storage, "Download/bob.txt").readText())
        dialog().findViewById<View>(R.id.btnOk).performClick()

        menu(R.id.btnMenu, R.id.action_export_to_text_file)
        settingsDone()
        assertEquals("Contacts_$today", nameField().text.toString())
        assertTrue(enterName("all"))
        // No new folder request: the folder picked for the first save is reused.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
        waitMessage("All contacts were saved at: Download/all.txt.")
        // All contacts, one per line, with \n between lines and no newline at the end.
        assertEquals("Ann - 111\nBob - 222\nCy - 333", File(storage, "Download/all.txt").readText())
    }

    @Test
    fun saveSelectedThenExportAllToVcfFile_theFolderIsPickedOnce() {
        open(listOf("Ann, 111", "Bob, 222", "Cy, 333"), WRITE_EXTERNAL_STORAGE)
        contactRow(1).performLongClick()
        menu(R.id.btnSelectedMenu, R.id.action_save_to_vcf_file)
        // The vCard save has no settings step, so the name dialog opens at once.
        assertEquals("Bob_$today", nameField().text.toString())
        assertTrue(enterName("bob"))
        pickFolder()
        waitMessage("1 contact was saved at: Download.") // the folder's name
        assertEquals(listOf("Bob"), cards(File(storage, "Download/bob.vcf").readText()))
        dialog().findViewById<View>(R.id.btnOk).performClick()

        menu(R.id.btnMenu, R.id.action_export_to_vcf_file)
        assertEquals("Contacts_$today", nameField().text.toString())
        assertTrue(enterName("all"))
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
        waitMessage("All contacts were saved at: Download.")
        assertEquals(listOf("Ann", "Bob", "Cy"), cards(File(storage, "Download/all.vcf").readText()))
    }

    @Test
    fun importFromVcfFile_chosenInTheChooser_opensInAViewer() {
        open(listOf("Ann, 111"))
        // A vCard in a subfolder and a plain text file at the top level give the chooser one entry
        // to list and one to hide.
        File(storage, "Download").mkdirs()
        File(storage, "Download/friends.vcf").writeText("BEGIN:VCARD\r\nFN:Zoe\r\nEND:VCARD\r\n")
        File(storage, "notes.txt").writeText("x")
        menu(R.id.btnMenu, R.id.action_import_from_vcf_file)
        val list = views(dialog().window!!.decorView).filterIsInstance<ListView>().single()
        // Item labels as strings; a null item reads as an empty string.
        fun labels() = (0 until list.adapter.count).map { list.adapter.getItem(it)?.toString() ?: "" }
        // Clicks the first item whose label starts with the given text; a folder opens in the same
        // list, a vCard starts the viewer.
        fun pick(label: String) = list.performItemClick(null, labels().indexOfFirst { it.startsWith(label) }, 0).also { idle() }
        // Folders are listed with a trailing slash, and files other than vCards are not listed.
        assertTrue(labels().contains("Download/"))
        assertFalse(labels().any { it.startsWith("notes.txt") })
        pick("Download/")
        // After the first item the folder shows a parent entry and its one vCard; a label may
        // carry a second line after \n, which is cut off here.
        assertEquals(listOf("..", "friends.vcf"), labels().drop(1).map { it.substringBefore("\n") })
        pick("friends.vcf")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("text/x-vcard", view.type)
        // Opened through the provider's external_storage path with read permission granted, so the
        // viewer is able to read the file.
        assertEquals("content://com.lorlavel.contactsapp.provider/external_storage/Download/friends.vcf", view.data.toString())
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(listOf("Zoe"), cards(read(view.data!!)))
    }

    @Test
    fun contactsToDisplay_countsPerAccount_okFiltersTheList() {
        // Each line gives the account type and account name; Bob has no number.
        open(listOf("Ann, 111, com.google, a@g", "Bob, , com.google, a@g", "Cy, 333, sim, SIM"))
        menu(R.id.btnMenu, R.id.action_contacts_to_display)
        val accounts = dialog().findViewById<RecyclerView>(R.id.rvListAccountType)
        fun text(i: Int, id: Int) = row(accounts, i).findViewById<TextView>(id).text.toString()
        fun counts() = listOf(R.id.tvCountWithPhoneNumbers, R.id.tvCountWithNoPhoneNumber).map { dialog().findViewById<TextView>(it).text.toString() }
        // The com.google account is expected to be shown as Google, and its row counts its two
        // contacts.
        assertEquals(listOf("Google", "a@g", "2 contacts"), listOf(R.id.tvAccountType, R.id.tvAccountName, R.id.tvCount).map { text(0, it) })
        assertEquals("1 contacts", text(1, R.id.tvCount))
        // Totals over the checked accounts: two with a number (Ann and Cy) and one without (Bob).
        assertEquals(listOf("2 contacts", "1 contacts"), counts())
        row(accounts, 1).performClick()
        // Unchecking the sim account takes Cy out of the with-number count.
        assertEquals(listOf("1 contacts", "1 contacts"), counts())
        row(accounts, 0).performClick() // the last checked account stays checked
        assertEquals(listOf("1 contacts", "1 contacts"), counts())
        // Turning off contacts without a number leaves only Ann after OK.
        dialog().findViewById<View>(R.id.cbWithNoPhoneNumber).performClick()
        dialog().findViewById<View>(R.id.btnOK).performClick()
        assertTrue(HostFixture.settle { shown() == listOf("Ann") })
        val config = ConfigManager(activity)
        // Stored per account in the dialog's order: google checked, sim unchecked.
        assertEquals(listOf(true, false), config.getContactTypeList().map { it.isChecked })
        assertFalse(config.getBoolean("menu_contacts.with.no.phone.number", true))
    }

    @Test
    fun deleteRule_over300GoInBatchesOf300_afterThePermissionIsGranted() {
        // 750 contacts, more than one batch of the 300 that the test name gives.
        open((1..750).map { "P$it, $it" })
        menu(R.id.btnMenu, R.id.action_select_all)
        tap(R.id.btnDelete)
        dialog().findViewById<View>(R.id.btnOk).performClick()
        // Without WRITE_CONTACTS, the delete first asks for it with request code 204.
        assertEquals(204, shadowOf(activity).lastRequestedPermission.requestCode)
        val left = mutableListOf<Int>()
        // Each provider change records how many contacts remain, giving one entry per batch.
        activity.contentResolver.registerContentObserver(ContactsContract.AUTHORITY_URI, true, object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) { left += count() }
        })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_CONTACTS)
        // The result is delivered by hand, as if the user had granted the request.
        activity.onRequestPermissionsResult(204, arrayOf(WRITE_CONTACTS), intArrayOf(PERMISSION_GRANTED))
        waitMessage("750 contacts were deleted.")
        // Batches of 300, 300 and 150: 750−300=450, 450−300=150, 150−150=0.
        assertEquals(listOf(450, 150, 0), left)
        assertEquals(emptyList<String>(), shown())
    }

    @Test
    fun fileNameRule_oneContactGivesItsNameOrContact_withTodaysDate() {
        open(listOf("Ann, 111"))
        // An empty name falls back to Contact; the vCard and text save paths must suggest the same
        // name.
        val cases = mapOf(listOf("Ann") to "Ann", listOf("") to "Contact")
        for ((names, name) in cases) {
            val list = names.map { Contact(name = it) }
            presenter.prepareToSaveVCFFile(list)
            assertEquals("${name}_$today", nameField().text.toString())
            presenter.showConfirmSaveToTextFileDialog(list)
            assertEquals("${name}_$today", nameField().text.toString())
        }
    }

    @Test
    fun filterRule_checkedAccountsThenWithAndWithoutNumber() {
        // The accounts are g-a, g-b and s-S; Bob and Di have no number.
        open(listOf("Ann, 1, g, a", "Bob, , g, a", "Cy, 3, g, b", "Di, , s, S"))
        val config = ConfigManager(activity)
        val all = presenter.getSearchContacts().toList()
        fun filter(withNumber: Boolean, withoutNumber: Boolean, vararg accounts: String): List<String?> {
            // An account is checked when its type-name key is among the given ones, and the list
            // is then stored back.
            config.putContactTypeList(ArrayList(config.getContactTypeList().onEach { it.isChecked = "${it.accountType}-${it.accountName}" in accounts }))
            config.putBoolean("menu_contacts.with.phone.numbers", withNumber)
            config.putBoolean("menu_contacts.with.no.phone.number", withoutNumber)
            // A placeholder list, so that the wait below can tell when the new result has arrived.
            presenter.setSearchContacts(listOf(Contact(name = "-")))
            presenter.filterContactsByType(all)
            assertTrue(HostFixture.settle { shown() != listOf("-") })
            return shown()
        }
        assertEquals(listOf("Ann", "Bob", "Cy", "Di"), filter(true, true, "g-a", "g-b", "s-S"))
        assertEquals(listOf("Ann", "Bob"), filter(true, true, "g-a"))
        // With no account checked, nothing is shown.
        assertEquals(emptyList<String>(), filter(true, true))
        assertEquals(listOf("Ann", "Cy"), filter(true, false, "g-a", "g-b", "s-S"))
        assertEquals(listOf("Bob", "Di"), filter(false, true, "g-a", "g-b", "s-S"))
        // Both number filters off is expected to give the same result as only the with-number
        // filter on, Ann and Cy.
        assertEquals(listOf("Ann", "Cy"), filter(false, false, "g-a", "g-b", "s-S"))
    }

    @Test
    fun fileRule_vcfFilesOfEveryFolderListedThenChosen_textFilesOverwritten_unwritableFolderFails() {
        open(listOf("Ann, 111"))
        // empty.vcf is made as a folder, so the listing matches by name and not by the kind of
        // file.
        val dir = File(storage, "cards").apply { File(this, "sub/deep").mkdirs(); File(this, "empty.vcf").mkdirs() }
        listOf("a.vcf", "sub/b.vcf", "sub/deep/c.vcf", "sub/deep/d.VCF", "n.txt", "sub/e.vcf.txt").forEach { File(dir, it).writeText(it) }
        // The listing goes into subfolders and matches the extension case-sensitively: d.VCF,
        // e.vcf.txt and n.txt are left out.
        assertEquals(setOf("a.vcf", "b.vcf", "c.vcf", "empty.vcf"), FileUtils.getListFiles(dir, ".vcf").map { it.name }.toSet())
        // An existing file is overwritten, not appended to.
        assertTrue(FileUtils.writeToFile(dir.path, "n.txt", "new"))
        assertEquals("new", File(dir, "n.txt").readText())

        // A fixed modification time, so that the date text can be checked exactly.
        File(dir, "sub/deep/c.vcf").setLastModified(SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).parse("2026/01/02 15:04:05")!!.time)
        presenter.getVcfFiles(File(dir, "sub/deep"), ".vcf")
        assertTrue(HostFixture.settle { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.recyclerView) != null })
        val files = dialog().findViewById<RecyclerView>(R.id.recyclerView)
        // Only c.vcf is listed, because d.VCF in the same folder does not match.
        assertEquals(1, files.adapter!!.itemCount)
        val card = row(files, 0)
        assertEquals("c.vcf", card.findViewById<TextView>(R.id.tvName).text.toString())
        assertEquals("(2026/01/02 15:04:05)", card.findViewById<TextView>(R.id.tvCreateDate).text.toString())
        // A second tap before the list is laid out again keeps the choice.
        card.performClick()
        card.performClick()
        dialog().findViewById<View>(R.id.btnOK).performClick()
        assertEquals("content://com.lorlavel.contactsapp.provider/external_storage/cards/sub/deep/c.vcf",
            shadowOf(activity).nextStartedActivity.data.toString())

        presenter.getVcfFiles(File(dir, "none").apply { mkdirs() }, ".vcf")
        // An empty folder gives the no-file message instead of the list.
        waitMessage("No vCard (.vcf) file was found.")

        // Before Q the vCard goes to a folder of the storage; one that cannot be made reports failure.
        File(storage, Config.APP_FOLDER_NAME).writeText("not a folder")
        // The task runs directly, and its callback records whether the save worked.
        var saved: Boolean? = null
        SaveToVcfFileTask(activity, object : OnSaveVcfFileListener {
            override fun onSaveVcfFile(isSaveFileSuccess: Boolean, size: Int, path: String) { saved = isSaveFileSuccess }
        }, listOf(Contact(name = "Ann"))).execute("x")
        assertTrue(HostFixture.settle { saved != null })
        assertEquals(false, saved)
    }

    @Test
    fun dialogRule_theTwoNumberFiltersAreNeverBothOff_cancelStoresNothing() {
        open(listOf("Ann, 111", "Bob, "))
        val config = ConfigManager(activity)
        menu(R.id.btnMenu, R.id.action_contacts_to_display)
        dialog().findViewById<View>(R.id.cbWithPhoneNumbers).performClick()
        dialog().findViewById<View>(R.id.cbWithNoPhoneNumber).performClick() // refused
        dialog().findViewById<View>(R.id.btnOK).performClick()
        assertTrue(HostFixture.settle { shown() == listOf("Bob") })
        // The refused click left the with-no-number filter on, so only Bob is shown and that flag
        // stays true.
        assertTrue(config.getBoolean("menu_contacts.with.no.phone.number", false))

        menu(R.id.btnMenu, R.id.action_contacts_to_display)
        dialog().findViewById<View>(R.id.cbWithPhoneNumbers).performClick()
        // Cancel drops the box that was turned back on, so the flag stored in the first round is
        // still false.
        dialog().findViewById<View>(R.id.btnCancel).performClick()
        assertFalse(config.getBoolean("menu_contacts.with.phone.numbers", true))
    }
}
