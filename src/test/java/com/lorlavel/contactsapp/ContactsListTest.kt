/*
 * Drives the contacts screen under Robolectric against the contacts provider that
 * HostFixture.start registers, adding rows with add before the activity is built. Most tests go
 * through launch, which waits until the search hint shows the contact count, then read the list
 * through rows or row and act with tap, shown and selected. HostFixture.settle waits for
 * background work, while idle moves the main looper's clock for timed steps. The last three tests
 * call SearchContactsTask, Contact ordering and ContactChangedController directly, with no
 * activity.
 */
package com.lorlavel.contactsapp

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_PHONE_STATE
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.navigation.NavigationView
import com.lorlavel.contactsapp.asynctask.SearchContactsTask
import com.lorlavel.contactsapp.controller.ContactChangedController
import com.lorlavel.contactsapp.host.ContactsProviderStub
import com.lorlavel.contactsapp.listener.OnContactsChangedListener
import com.lorlavel.contactsapp.listener.OnContactsSearchListener
import com.lorlavel.contactsapp.mvp.model.Contact
import com.lorlavel.contactsapp.mvp.view.ContactsActivity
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** The contacts list screen: opening, search, refresh, row actions, selection, reload on return, rate prompt. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ContactsListTest {

    /**
     * The Robolectric application: tests grant permissions on its shadow and ask its package
     * manager for the launcher intent.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by launch or HostFixture.start in each test; calling add before that throws, because a
     * lateinit property is read before it is set.
     */
    private lateinit var provider: ContactsProviderStub
    /**
     * Replaced whenever a test builds a new screen; the getters below read whichever controller is
     * current, so they follow a rebuilt activity.
     */
    private lateinit var screen: ActivityController<ContactsActivity>
    private val activity get() = screen.get()
    private val list get() = activity.findViewById<RecyclerView>(R.id.recyclerView)
    /**
     * The hint carries the loaded count, e.g. "Search 3 contacts" for three rows, so tests wait on
     * it to know a load has finished.
     */
    private val hint get() = activity.findViewById<SearchView>(R.id.searchView).queryHint.toString()

    /** "name,number" (no number: a contact without one); returns the contact's id. */
    private fun add(line: String) = line.split(",").let { provider.addContact(it[0], it.getOrElse(1) { "" }, "com.google", "me") }

    /**
     * The provider must be filled before the activity is built, because the screen loads on setup;
     * the assert fails the test if the hint never reaches the number of strings passed.
     */
    private fun launch(vararg contacts: String): ContactsActivity {
        provider = HostFixture.start()
        contacts.forEach { add(it) }
        screen = Robolectric.buildActivity(ContactsActivity::class.java).setup()
        assertTrue(HostFixture.settle { hint == "Search ${contacts.size} contacts" })
        return activity
    }

    /**
     * Moves the paused main looper's clock by ms and runs whatever falls due; with the default 0
     * it runs only the tasks already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** What each row shows: "[group]" when its header is shown, the name, "/" when its end-of-group line is shown. */
    private fun rows(): List<String> = list.adapter!!.let { adapter ->
        (0 until adapter.itemCount).map { p ->
            val v = adapter.createViewHolder(list, adapter.getItemViewType(p)).also { adapter.bindViewHolder(it, p) }.itemView
            // Each position gets a fresh holder bound off-screen, so every row is read whether or
            // not it is laid out; e.g. a row that opens its group and also closes it reads
            // "[B]bob/".
            val group = v.findViewById<TextView>(R.id.tvGroupName).let { if (it.visibility == View.VISIBLE) "[${it.text}]" else "" }
            group + v.findViewById<TextView>(R.id.tvContactName).text +
                    if (v.findViewById<View>(R.id.lineHorizontal).visibility == View.VISIBLE) "/" else ""
        }
    }

    /** The shown row at position p (laid out). */
    private fun row(p: Int): View {
        // A second of looper time lets the RecyclerView lay out; for a position that is not laid
        // out, findViewHolderForAdapterPosition returns null and the !! throws.
        idle(1000)
        return list.findViewHolderForAdapterPosition(p)!!.itemView
    }

    /**
     * The default id hits the row's contact-info area; other ids hit the buttons inside the row.
     */
    private fun tap(p: Int, id: Int = R.id.rlContactInfo) = row(p).findViewById<View>(id).performClick()

    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * One flag per contact in the presenter's search list, in list order.
     */
    private fun selected() = activity.presenter!!.getSearchContacts().map { it.isSelected }

    /**
     * Read by reflection and compared by identity: a different object means the presenter replaced
     * its pending change check.
     */
    private fun changedRunnable(): Any? = ReflectionHelpers.getField(activity.presenter, "changedRunnable")

    @Test
    fun opensOnSortedGroupedListOnceReadPermissionGranted() {
        // Grants no permissions, so the screen has to ask for them itself.
        provider = HostFixture.start(*emptyArray<String>())
        listOf("bob,333", "Carl,444", "Ánh Nguyễn,222", "Zoe", "7-Eleven,777", "alice,111", "Dan,666").forEach { add(it) }
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(ContactsActivity::class.java.name, launcher.component!!.className)
        screen = Robolectric.buildActivity(ContactsActivity::class.java, launcher).setup()

        // The screen asks for contacts and storage together, with code 200, and shows an empty
        // list until the answer comes.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(200, asked.requestCode)
        assertEquals(listOf(READ_CONTACTS, READ_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        assertEquals(0, list.adapter!!.itemCount)

        shadowOf(app).grantPermissions(READ_CONTACTS, READ_EXTERNAL_STORAGE)
        // Robolectric does not answer the request by itself, so the result is delivered by hand;
        // the results of 0 are PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(200, asked.requestedPermissions, intArrayOf(0, 0))
        assertTrue(HostFixture.settle { hint == "Search 7 contacts" })
        // Collator order (case and accents second); one header per folded initial, a line closing each group.
        assertEquals(listOf("[7]7-Eleven/", "[A]alice", "Ánh Nguyễn/", "[B]bob/", "[C]Carl/", "[D]Dan/", "[Z]Zoe"), rows())
    }

    @Test
    fun searchFindsByNameOrNumberIgnoringAccentsAndEmptyTextRestores() {
        launch("alice,111", "Ánh Nguyễn,222", "bob,333", "Carl,444", "İlker,555")
        val all = rows()
        // The result of settle is ignored and the assert runs anyway, so on a timeout the test
        // fails with the search text as its message.
        fun search(text: String, vararg expected: String) {
            activity.findViewById<SearchView>(R.id.searchView).setQuery(text, false)
            HostFixture.settle { rows() == expected.toList() }
            assertEquals(text, expected.toList(), rows())
        }
        search("anh", "Ánh Nguyễn")
        search("33", "bob")
        // Case and word order don't matter: each word only has to match somewhere.
        search("NGUYEN ánh", "Ánh Nguyễn")
        // Words may match different fields: "a" is found in Carl's name and "4" in 444.
        search("a 4", "Carl")
        // Lower-casing "İ" gives two characters; the highlight still falls inside the name.
        search("ker", "İlker")
        // Empty text brings back the full list, headers and group lines included.
        search("", *all.toTypedArray())
        assertEquals("[A]alice", all[0])
    }

    @Test
    fun pullToRefreshReloadsButIsRefusedWhileSelecting() {
        launch("alice,111", "bob,333")
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // No swipe gesture is played: the spinner is set and the layout's private listener is
        // called directly.
        fun pull() {
            swipe.isRefreshing = true
            ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        }
        // The new contact is added after the load, so only the refresh can bring it in.
        add("Carl,444")
        pull()
        assertTrue(HostFixture.settle { hint == "Search 3 contacts" })
        assertEquals(listOf("[A]alice/", "[B]bob/", "[C]Carl"), rows())
        assertFalse(swipe.isRefreshing)

        // A long press enters selection mode.
        row(0).findViewById<View>(R.id.rlContactInfo).performLongClick()
        add("Dan,555")
        pull()
        assertFalse(swipe.isRefreshing)
        // Refused while selecting: the spinner goes off at once, and for a second neither the
        // count nor the rows change, even though Dan has been added.
        assertFalse(HostFixture.settle(1000) { hint != "Search 3 contacts" || rows().size != 3 })
    }

    @Test
    fun rowExpandsAndOffersCallMessageAndDetails() {
        launch("alice,111", "bob,333", "carl")
        // Bob's id from the provider, which the details intent below must carry.
        val bob = provider.query(ContactsContract.Contacts.CONTENT_URI, arrayOf("_id"), "display_name = ?", arrayOf("bob"), null)!!
            .use { it.moveToFirst(); it.getString(0) }
        fun expanded(p: Int) = row(p).findViewById<View>(R.id.expandable_layout).visibility == View.VISIBLE
        // Only one row is expanded at a time, and tapping the expanded row collapses it.
        tap(0)
        assertTrue(expanded(0))
        tap(1)
        assertTrue(expanded(1))
        assertFalse(expanded(0))
        tap(1)
        assertFalse(expanded(1))

        fun started(action: String, data: String) = shadowOf(activity).nextStartedActivity.let {
            assertEquals(action, it.action)
            assertEquals(data, it.data.toString())
        }
        tap(1, R.id.btnCall)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(102, asked.requestCode)
        assertEquals(listOf(CALL_PHONE, READ_PHONE_STATE), asked.requestedPermissions.toList())
        // Drains every intent started so far; none of them may be a call before the permission is
        // granted.
        assertFalse(generateSequence { shadowOf(activity).nextStartedActivity }.any { it.action == Intent.ACTION_CALL })
        shadowOf(app).grantPermissions(CALL_PHONE, READ_PHONE_STATE)
        activity.onRequestPermissionsResult(102, asked.requestedPermissions, intArrayOf(0, 0))
        // After the grant, the number asked for earlier is dialed without another tap.
        started(Intent.ACTION_CALL, "tel:333")
        // Carl has no number, so calling him starts nothing.
        tap(2, R.id.btnCall)
        assertNull(shadowOf(activity).nextStartedActivity)
        tap(1, R.id.btnMessage)
        started(Intent.ACTION_SENDTO, "smsto:333")
        tap(1, R.id.btnDetails)
        started(Intent.ACTION_VIEW, "content://com.android.contacts/contacts/$bob")
        // A tap after the list is refreshed, before it is laid out again, starts nothing.
        row(1).also { activity.notifyDataSetChanged() }.findViewById<View>(R.id.btnMessage).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun selectionByLongPressTapsAndSelectBoxBackLeaves() {
        launch("alice,111", "bob,333", "Carl,444")
        fun count() = activity.findViewById<TextView>(R.id.tvSelectedCount).text.toString()
        row(1).findViewById<View>(R.id.rlContactInfo).performLongClick()
        assertTrue(shown(R.id.rlSelectedToolbar) && !shown(R.id.rlToolbar))
        // A long press selects just that row and swaps the toolbars.
        assertEquals("1 selected" to listOf(false, true, false), count() to selected())
        assertTrue(row(0).findViewById<View>(R.id.ivSelectContact).visibility == View.VISIBLE)
        tap(0)
        assertEquals("2 selected" to listOf(true, true, false), count() to selected())
        tap(1)
        assertEquals("1 selected" to listOf(true, false, false), count() to selected())
        // With some rows selected, the select box selects all: 1 becomes 3, and pressing it again
        // clears all, giving 0.
        activity.findViewById<View>(R.id.rlSelect).performClick()
        assertEquals("3 selected" to listOf(true, true, true), count() to selected())
        activity.findViewById<View>(R.id.rlSelect).performClick()
        assertEquals("0 selected" to listOf(false, false, false), count() to selected())
        // Delete is hidden while nothing is selected.
        assertFalse(shown(R.id.btnDelete))

        // Still in selection mode at 0 selected, a tap selects Carl; Back then clears every flag
        // and leaves the mode instead of closing.
        tap(2)
        activity.onBackPressed()
        assertTrue(shown(R.id.rlToolbar) && !shown(R.id.rlSelectedToolbar))
        assertEquals(listOf(false, false, false), selected())
        assertFalse(activity.isFinishing)
        assertTrue(row(0).findViewById<View>(R.id.ivSelectContact).visibility == View.GONE)
        // First launch: Back closes with no rate prompt.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun contactsChangedWhileAwayReloadOnResumeAfterSelectionEnds() {
        launch("alice,111")
        // The contact is added while the screen is paused, so only the check on resume can see it.
        screen.pause()
        add("bob,333")
        screen.resume()
        assertTrue(HostFixture.settle { hint == "Search 2 contacts" })
        assertEquals(listOf("[A]alice/", "[B]bob"), rows())
        // Back again with nothing changed: no reload.
        val reload = changedRunnable()
        screen.pause()
        screen.resume()
        assertFalse(HostFixture.settle(1000) { changedRunnable() !== reload })

        // Selection is started before the next change.
        row(0).findViewById<View>(R.id.rlContactInfo).performLongClick()
        val before = changedRunnable()
        screen.pause()
        add("Carl,444")
        screen.resume()
        // The change is detected: the presenter's check is replaced.
        assertTrue(HostFixture.settle { changedRunnable() !== before })
        // Even after 9 s the reload is held while selecting: the rows stay at two and the
        // selection is kept.
        idle(9000)
        assertFalse(HostFixture.settle(1000) { rows().size != 2 })
        assertEquals(listOf(true, false), selected())
        // Leaving selection lets the held reload run, which brings Carl in.
        activity.onBackPressed()
        idle(4000)
        assertTrue(HostFixture.settle { hint == "Search 3 contacts" })
        assertEquals(listOf("[A]alice/", "[B]bob/", "[C]Carl"), rows())
    }

    @Test
    fun ratePromptOnBackAfterSetLaunchesAndNotNowCloses() {
        launch("alice,111")
        // The menu's exit finishes the first launch with no prompt.
        activity.findViewById<NavigationView>(R.id.navView).menu.performIdentifierAction(R.id.nav_exit, 0)
        assertTrue(activity.isFinishing)

        // The new activity shares the stored preferences of the same application, so its Back
        // shows the prompt instead of finishing.
        screen = Robolectric.buildActivity(ContactsActivity::class.java).setup()
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(prompt.isShowing)
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).also { assertEquals("Not now", it.text.toString()) }.performClick()
        // Runs the dismissal posted by the button so the close can take effect.
        idle()
        assertFalse(prompt.isShowing)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun searchFoldsCaseAndAccentsAndNeedsEveryWord() {
        val people = listOf(Contact("1", "Đông Lê", "0901"), Contact("2", "Dan", "0777"), Contact("3", "Zoe", ""))
        fun find(text: String): List<String?> {
            var got: List<Contact>? = null
            // The result is delivered through the listener on the main thread, so settle runs the
            // looper until got is set.
            SearchContactsTask(object : OnContactsSearchListener {
                override fun onSearch(result: List<Contact>) { got = result }
            }, text).execute(people)
            assertTrue(HostFixture.settle { got != null })
            return got!!.map { it.name }
        }
        // "dong" finds the name that begins with Đ, so that letter folds to D along with the
        // accents.
        assertEquals(listOf("Đông Lê"), find("dong"))
        assertEquals(listOf("Đông Lê"), find("ĐÔNG"))
        // The trailing space leaves one word, "d", which both names contain, while Zoe does not.
        assertEquals(listOf("Đông Lê", "Dan"), find("d "))
        assertEquals(listOf("Dan"), find("an 07"))
        // Every word must match the same contact: "le" matches only the first name and "0777" only
        // Dan's number, so nothing is returned.
        assertEquals(emptyList<String>(), find("le 0777"))
    }

    @Test
    fun contactsSortByLettersThenAccentsThenCase() {
        val names = listOf("Émile", "bob", "Anna", "Ánh", "Anh", "Eve", "anh")
        // Letters decide first, then accents, then case with lower case first: anh, Anh, Ánh come
        // before Anna, and Émile comes before Eve because m sorts before v.
        assertEquals(listOf("anh", "Anh", "Ánh", "Anna", "bob", "Émile", "Eve"),
            names.map { Contact(name = it) }.sorted().map { it.name })
    }

    @Test
    fun changeCheckReportsOnlyContactsWithNumbersChangedSinceTheLastCheck() {
        provider = HostFixture.start()
        // The contact has no number.
        add("Zoe")
        var changes = 0
        val watcher = ContactChangedController(app.contentResolver, object : OnContactsChangedListener {
            override fun onContactsChanged() { changes++ }
        })
        // Waits until the watcher's private task has FINISHED and returns the running total of
        // reports.
        fun check(): Int {
            watcher.checkContactListChanged()
            assertTrue(HostFixture.settle {
                ReflectionHelpers.getField<AsyncTask<*, *, *>>(watcher, "mGetComparedContactsTask").status == AsyncTask.Status.FINISHED
            })
            return changes
        }
        assertEquals(0, check())
        add("Ann,123")
        // Adding a contact with a number gives exactly one report.
        assertEquals(1, check())
        // A second check with nothing new leaves the total at one.
        assertEquals(1, check())
    }
}
