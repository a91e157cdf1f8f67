/*
 * Drives the screens around the contact list under Robolectric: info sharing through
 * ContactInfoSettingsActivity, the keypad sheet, new contact, the drawer, the about page, upgrade
 * and theme, and the info screen's ad slot, plus MoreAppAdapter, ContactObserver and Prefs on
 * their own. launch fills the contacts provider through HostFixture and waits for one row per
 * contact. launchPaid sets BillingClient.purchasesForTests first so the start sees a purchase, and
 * unpaid clears it after every test. Started intents are read with next, which unwraps choosers,
 * and views are reached through click, clickText and find.
 */
package com.lorlavel.contactsapp

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.navigation.NavigationView
import com.lorlavel.contactsapp.activity.AboutActivity
import com.lorlavel.contactsapp.activity.ContactInfoSettingsActivity
import com.lorlavel.contactsapp.common.sharedpreferences.ConfigManager
import com.lorlavel.contactsapp.controller.ContactObserver
import com.lorlavel.contactsapp.controller.MESSAGE_CHANGED_CONTACT
import com.lorlavel.contactsapp.dialog.keypad.BottomKeypadFragment
import com.lorlavel.contactsapp.mvp.model.AppInfo
import com.lorlavel.contactsapp.mvp.view.ContactsActivity
import com.lorlavel.contactsapp.mvp.view.MoreAppAdapter
import com.lorlavel.contactsapp.mvp.view.PremiumFragment
import com.lorlavel.contactsapp.util.Prefs
import org.junit.After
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
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Calendar

/** Jobs of the screens around the list: info text, keypad, new contact, drawer, about, upgrade, theme, ad slot. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * purchasesForTests is set on the class, not on an instance, so a list left behind would make
     * the following tests start as paid.
     */
    @After
    fun unpaid() {
        BillingClient.purchasesForTests = null
    }

    /**
     * Runs the tasks already due on the main looper without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the list screen with the stand-ins and waits until it shows the contacts. */
    private fun launch(vararg contacts: String = arrayOf("Ann, 123", "Bob, 456")): ActivityController<ContactsActivity> {
        // HostFixture.fill trims each field, so "Ann, 123" gives the name Ann and the number 123;
        // the wait compares the row count with the number of lines passed.
        HostFixture.fill(HostFixture.start(), contacts.toList())
        val c = Robolectric.buildActivity(ContactsActivity::class.java).setup()
        assertTrue(HostFixture.settle { c.get().findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == contacts.size })
        return c
    }

    /** Starts the list screen with the billing stand-in answering paid, so the start restores the purchase. */
    private fun launchPaid(): ActivityController<ContactsActivity> {
        // Set before launch because the purchases are read while the screen starts.
        BillingClient.purchasesForTests = listOf(purchase())
        // The extra idle runs the billing replies posted during the start.
        return launch().also { idle() }
    }

    /**
     * The defaults make a purchase that counts for this package; tests change one field at a time
     * to check what is skipped.
     */
    private fun purchase(sku: String = "pro_version", pkg: String = "com.lorlavel.contactsapp", state: Int = 1, token: String = "t") =
        Purchase("""{"packageName":"$pkg","productId":"$sku","purchaseState":$state,"purchaseToken":"$token"}""", "")

    /** The next started intent; a chooser's inner intent for a chooser. */
    @Suppress("DEPRECATION")
    private fun Activity.next(): Intent? = shadowOf(this).nextStartedActivity?.let {
        // Returns null when nothing was started, and the wrapped intent when a chooser was
        // started.
        if (it.action == Intent.ACTION_CHOOSER) it.getParcelableExtra(Intent.EXTRA_INTENT) else it
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun View.clickText(text: String) {
        // Depth-first search for the first view whose text equals the given text; the !! fails the
        // test if there is none.
        var v: View = find(this) { it is TextView && it.text.toString() == text }!!
        // Climbs to the nearest clickable ancestor, because the text view itself may not take
        // clicks.
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }

    /**
     * Pre-order depth-first search over the view tree; returns null when no view matches.
     */
    private fun find(v: View, match: (View) -> Boolean): View? = if (match(v)) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), match) } }

    /** Lets the drawer's slide run to its end: it moves as the screen is drawn. */
    private fun Activity.settleDrawer() = repeat(2) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Drawing into a 1×1 bitmap is enough to run a draw pass.
        window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
    }

    private fun nav(a: ContactsActivity, id: Int) {
        // The looper is idled so the work the item posts runs before the test checks anything.
        a.findViewById<NavigationView>(R.id.navView).menu.performIdentifierAction(id, 0)
        idle()
    }

    /**
     * Read from the drawer menu; the item is hidden once the user is premium.
     */
    private fun upgradeVisible(a: ContactsActivity) = a.findViewById<NavigationView>(R.id.navView).menu.findItem(R.id.nav_upgrade).isVisible

    /** Sends contacts' info: the menu item (all contacts by default), the settings screen (choose, then Done), and the text shared. */
    @Suppress("DEPRECATION")
    private fun sendInfo(a: ContactsActivity, done: Boolean = true, menu: Int = R.id.btnMenu, item: Int = R.id.action_send_contacts_info,
                         choose: ContactInfoSettingsActivity.() -> Unit): String? {
        a.click(menu)
        // The item is clicked inside the popup menu the button opened.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(item).performClick()
        // The settings screen has to be started for a result, with code 100.
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(100, started.requestCode)
        // Built from the very intent the list started, so it gets whatever the list passed along.
        val s = Robolectric.buildActivity(ContactInfoSettingsActivity::class.java, started.intent).setup().get()
        s.choose()
        if (done) s.click(R.id.btnDone)
        assertTrue(s.isFinishing)
        // Robolectric does not return results between activities, so the settings screen's result
        // is handed back by hand.
        shadowOf(a).receiveResult(started.intent, shadowOf(s).resultCode, shadowOf(s).resultIntent)
        idle()
        // Only a text/plain share counts, so Back, which shares nothing, gives null.
        return a.next()?.takeIf { it.type == "text/plain" }?.getStringExtra(Intent.EXTRA_TEXT)
    }

    @Test
    fun sendsContactsInfoAsTextFromTheInfoSettings() {
        val a = launch().get()
        // The minus choice puts " - " between name and number, one contact per line.
        assertEquals("Ann - 123\nBob - 456", sendInfo(a) { click(R.id.rlMinusSign) })
        // Sending from the main menu leaves selection mode off.
        assertEquals(false, a.isSelectedMode())
    }

    @Test
    fun bodyTextFollowsModeAndSeparator() {
        val a = launch().get()
        // Each separator goes between name and number: a tab, then " + ", " / ", and a newline,
        // which puts name and number on lines of their own.
        assertEquals("Ann\t123\nBob\t456", sendInfo(a) { click(R.id.rlTab) })
        assertEquals("Ann + 123\nBob + 456", sendInfo(a) { click(R.id.rlPlusSign) })
        assertEquals("Ann / 123\nBob / 456", sendInfo(a) { click(R.id.rlSlash) })
        assertEquals("Ann\n123\nBob\n456", sendInfo(a) { click(R.id.rlNewline) })
        // Unticking the number leaves names only; the name can't be unticked then too.
        assertEquals("Ann\nBob", sendInfo(a) {
            click(R.id.rlPhoneNumber)
            // With the number unticked there is nothing to separate, so the separator choices are
            // hidden.
            assertEquals(View.GONE, findViewById<View>(R.id.llSeparatedBy).visibility)
            click(R.id.rlContactName)
        })
        // The stored mode comes back; ticking the number again, then unticking the name leaves numbers only.
        assertEquals("123\n456", sendInfo(a) {
            click(R.id.rlPhoneNumber)
            click(R.id.rlContactName)
            click(R.id.rlPhoneNumber)
        })
        // Back shares nothing and keeps no choice; the rows the main menu selected are dropped, so a long press selects again.
        fun selected() = a.presenter!!.getSearchContacts().map { it.isSelected }
        assertNull(sendInfo(a, done = false) { click(R.id.rlContactName); click(R.id.btnBack) })
        assertEquals(listOf(false, false), selected())
        a.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(1)!!.itemView
            .findViewById<View>(R.id.rlContactInfo).performLongClick()
        assertEquals(listOf(false, true), selected())
        // From the selection menu, Back keeps the user's selection, and Done sends it.
        assertNull(sendInfo(a, false, R.id.btnSelectedMenu, R.id.action_send_contact_info) { click(R.id.btnBack) })
        assertEquals(listOf(false, true), selected())
        // The numbers-only mode stored by the last Done still applies and only Bob is selected, so
        // the text is "456".
        assertEquals("456", sendInfo(a, true, R.id.btnSelectedMenu, R.id.action_send_contact_info) {})
    }

    private fun keypad(a: ContactsActivity): View {
        a.click(R.id.fabKeypad)
        idle()
        // The sheet is added under the literal tag "javaClass"; requireView throws if its view was
        // never created.
        return (a.supportFragmentManager.findFragmentByTag("javaClass") as BottomKeypadFragment).requireView()
    }

    /**
     * Presses the pad button whose text equals each character in turn.
     */
    private fun View.keys(keys: String) = keys.forEach { k ->
        find(findViewById(R.id.numPad)) { it is Button && it.text == k.toString() }!!.performClick()
    }

    @Test
    fun keypadSheetDialsCopiesMessagesAndAddsTheNumber() {
        val a = launch().get()
        val k = keypad(a)
        val number = k.findViewById<EditText>(R.id.edtNumber)
        k.keys("1234567890*#")
        assertEquals("1234567890*#", number.text.toString())
        // A click removes the last character and a long click clears the field.
        k.findViewById<View>(R.id.btnDelete).performClick()
        assertEquals("1234567890*", number.text.toString())
        k.findViewById<View>(R.id.btnDelete).performLongClick()
        assertEquals("", number.text.toString())
        // The add-contact button is hidden but keeps its space while the number is empty.
        assertEquals(View.INVISIBLE, k.findViewById<View>(R.id.btnAddContact).visibility)

        k.keys("55")
        // Copy puts the number on the clipboard and confirms with a toast.
        k.findViewById<View>(R.id.button_action_copy).performClick()
        assertEquals("55", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals(app.getString(R.string.copy_to_clip_board), ShadowToast.getTextOfLatestToast())
        k.findViewById<View>(R.id.button_action_message).performClick()
        a.next()!!.run { assertEquals(Intent.ACTION_SENDTO, action); assertEquals("smsto:55", data.toString()) }
        k.findViewById<View>(R.id.btnAddContact).performClick()
        // The insert screen gets the typed number as its phone extra.
        a.next()!!.run { assertEquals(Intent.ACTION_INSERT, action); assertEquals("55", getStringExtra(ContactsContract.Intents.Insert.PHONE)) }

        // Calling asks for the call permissions first, then dials the number kept meanwhile.
        k.findViewById<View>(R.id.button_action_call).performClick()
        idle()
        // The sheet closes before the permission is asked for.
        assertNull(a.supportFragmentManager.findFragmentByTag("javaClass"))
        assertEquals(102, shadowOf(a).lastRequestedPermission.requestCode)
        // The grant is delivered by hand, as Robolectric does not answer by itself.
        a.onRequestPermissionsResult(102, arrayOf(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE), intArrayOf(0, 0))
        a.next()!!.run { assertEquals(Intent.ACTION_CALL, action); assertEquals("tel:55", data.toString()) }
    }

    @Test
    fun keypadEditingRules() {
        val a = launch().get()
        val k = keypad(a)
        val number = k.findViewById<EditText>(R.id.edtNumber)
        val delete = k.findViewById<View>(R.id.btnDelete)
        // Empty: nothing to copy or message.
        k.findViewById<View>(R.id.button_action_copy).performClick()
        k.findViewById<View>(R.id.button_action_message).performClick()
        assertNull(ShadowToast.getLatestToast())
        assertNull(a.next())

        k.keys("12345")
        assertEquals(View.VISIBLE, delete.visibility)
        // With the cursor after "123", delete removes the 3, giving "1245" and leaving the cursor
        // at 2.
        number.setSelection(3)
        delete.performClick()
        assertEquals("1245", number.text.toString())
        assertEquals(2, number.selectionStart)
        // A range is deleted whole: positions 1 to 3 of "1245" hold "24", leaving "15".
        number.setSelection(1, 3)
        delete.performClick()
        assertEquals("15", number.text.toString())
        // With the cursor at the start there is nothing before it, so nothing is removed.
        number.setSelection(0)
        delete.performClick()
        assertEquals("15", number.text.toString())
        // A key always appends, wherever the cursor is.
        k.keys("9")
        assertEquals("159", number.text.toString())
    }

    @Test
    fun newContactOpensTheInsertScreen() {
        val a = launch().get()
        a.click(R.id.btnAddContact)
        // The first try asks for the raw contacts type.
        a.next()!!.run { assertEquals(Intent.ACTION_INSERT, action); assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, type) }
        // With no app for raw contacts, the contacts type is asked for.
        shadowOf(app).checkActivities(true)
        handles(IntentFilter(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_TYPE))
        a.click(R.id.btnAddContact)
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, a.next()!!.type)
    }

    /** Another app that takes intents of this filter. */
    private fun handles(filter: IntentFilter) = ComponentName("other.app", "other.app.Main").let {
        shadowOf(app.packageManager).addActivityIfNotPresent(it)
        shadowOf(app.packageManager).addIntentFilterForActivity(it, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    @Test
    fun drawerItems() {
        val a = launch().get()
        val drawer = a.findViewById<DrawerLayout>(R.id.drawerLayout)
        // The drawer opens from the toolbar's menu button.
        a.click(R.id.frMenuNavigation)
        a.settleDrawer()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        val listing = "https://play.google.com/store/apps/details?id=com.lorlavel.contactsapp"

        nav(a, R.id.nav_share_app)
        // Share sends an email invitation whose text ends with the store web link.
        a.next()!!.run {
            assertEquals("message/rfc822", type)
            assertEquals(app.getString(R.string.subject_invitation_email), getStringExtra(Intent.EXTRA_SUBJECT))
            assertTrue(getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(listing))
        }
        a.settleDrawer()
        // Choosing an item closes the drawer.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        nav(a, R.id.nav_rate_app)
        assertEquals("market://details?id=com.lorlavel.contactsapp", a.next()!!.dataString)
        nav(a, R.id.nav_contact_us)
        a.next()!!.run {
            assertEquals(app.getString(R.string.contact_email), getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
            assertEquals(app.getString(R.string.subject_feedback_email), getStringExtra(Intent.EXTRA_SUBJECT))
        }
        nav(a, R.id.nav_more_app)
        assertEquals(app.getString(R.string.play_more_apps), a.next()!!.dataString)
        nav(a, R.id.nav_about_app)
        assertEquals(AboutActivity::class.java.name, a.next()!!.component!!.className)
        // No store app: the web listing opens.
        shadowOf(app).checkActivities(true)
        handles(IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https") })
        nav(a, R.id.nav_rate_app)
        assertEquals(listing, a.next()!!.dataString)
        nav(a, R.id.nav_exit)
        assertTrue(a.isFinishing)
    }

    @Test
    fun aboutScreenRows() {
        val c = Robolectric.buildActivity(AboutActivity::class.java).setup()
        val a = c.get()
        val page = a.findViewById<View>(android.R.id.content)
        page.clickText("Version 1.0")
        page.clickText("Copyright © " + Calendar.getInstance().get(Calendar.YEAR))
        page.clickText(a.getString(R.string.share_app))
        a.next()!!.run {
            assertEquals("message/rfc822", type)
            assertEquals(a.getString(R.string.subject_invitation_email), getStringExtra(Intent.EXTRA_SUBJECT))
        }
        page.clickText(a.getString(R.string.rate_app))
        assertEquals("market://details?id=com.lorlavel.contactsapp", a.next()!!.dataString)
        page.clickText(a.getString(mehdi.sakout.aboutpage.R.string.about_contact_us))
        assertEquals(a.getString(R.string.contact_email), a.next()!!.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        // The home button in the action bar finishes the page.
        shadowOf(a).clickMenuItem(android.R.id.home)
        assertTrue(a.isFinishing)
    }

    /**
     * Null while the sheet is not shown.
     */
    private fun premiumSheet(a: ContactsActivity) = a.supportFragmentManager.findFragmentByTag("PremiumFragment") as PremiumFragment?

    @Test
    fun upgradeUnpaidThenPaid() {
        val a = launch().get()
        nav(a, R.id.nav_upgrade)
        val sheet = premiumSheet(a)!!.requireView()
        // The sheet shows the price.
        assertEquals("$1.99", sheet.findViewById<TextView>(R.id.tvPrice).text.toString())
        // With no purchases returned, the click changes nothing and the sheet stays open.
        sheet.findViewById<View>(R.id.btnUpgrade).performClick()
        idle()
        assertFalse(ConfigManager(a).isPremium)
        assertTrue(upgradeVisible(a))
        assertTrue(premiumSheet(a) != null)

        // Once a purchase is returned, the same button makes the user premium, hides the drawer
        // item, closes the sheet and shows a toast.
        BillingClient.purchasesForTests = listOf(purchase())
        sheet.findViewById<View>(R.id.btnUpgrade).performClick()
        idle()
        assertTrue(ConfigManager(a).isPremium)
        assertFalse(upgradeVisible(a))
        assertNull(premiumSheet(a))
        assertEquals("Upgrade Pro Successful", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun premiumOnlyForAPurchasedProVersionOfThisPackage() {
        // Skipped: another package, another product, a pending purchase; kept but empty: no token.
        BillingClient.purchasesForTests = listOf(purchase(pkg = "other.app"), purchase(sku = "other"),
            purchase(state = 2), purchase(token = ""))
        // None of the four purchases counts, so the user stays unpaid.
        val a = launch().get()
        idle()
        assertFalse(ConfigManager(a).isPremium)
        assertTrue(upgradeVisible(a))
        // Product and package match ignoring case.
        BillingClient.purchasesForTests = listOf(purchase(sku = "PRO_VERSION", pkg = "Com.Lorlavel.ContactsApp"))
        // A new screen reads the purchases again on start.
        val b = Robolectric.buildActivity(ContactsActivity::class.java).setup().get()
        idle()
        assertTrue(ConfigManager(b).isPremium)
        assertFalse(upgradeVisible(b))
    }

    /**
     * The resource that color_primary resolves to under the given context's theme.
     */
    private fun themeColor(c: android.content.Context) =
        TypedValue().also { c.theme.resolveAttribute(R.attr.color_primary, it, true) }.resourceId

    @Test
    fun themeNeedsPremium() {
        val a = launch().get()
        nav(a, R.id.nav_theme)
        var dialog = ShadowDialog.getLatestDialog()
        // Unpaid, a theme tap neither saves the choice nor closes the dialog, and OK then opens
        // the upgrade sheet instead.
        dialog.findViewById<View>(R.id.ivTheme3).performClick()
        assertTrue(dialog.isShowing)
        assertEquals(0, ConfigManager(a).themeIndex)
        dialog.findViewById<View>(R.id.btnOk).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertTrue(premiumSheet(a) != null)
        a.finish()

        val c = launchPaid()
        nav(c.get(), R.id.nav_theme)
        dialog = ShadowDialog.getLatestDialog()
        // Paid, the dialog has no OK bar: a tap applies the theme at once.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.bottomButton).visibility)
        dialog.findViewById<View>(R.id.ivTheme3).performClick()
        idle()
        // The third image stores the zero-based index 2, and the screen then resolves the same
        // primary color as AppTheme3.
        assertEquals(2, ConfigManager(app).themeIndex)
        assertEquals(themeColor(ContextThemeWrapper(app, R.style.AppTheme3)), themeColor(c.get()))
    }

    @Test
    fun infoSettingsAdSlot() {
        HostFixture.start()
        // Only created, so the shimmer can be seen running before the screen resumes.
        val c = Robolectric.buildActivity(ContactInfoSettingsActivity::class.java).create()
        val shimmer = c.get().findViewById<ShimmerFrameLayout>(R.id.shimmerViewContainer)
        assertTrue(shimmer.isShimmerStarted)
        assertEquals(View.VISIBLE, shimmer.visibility)
        c.start().resume().visible()
        idle()
        // After the resume and an idle, the shimmer has stopped and is hidden, and the ad view is
        // gone.
        assertFalse(shimmer.isShimmerStarted)
        assertEquals(View.GONE, shimmer.visibility)
        assertEquals(View.GONE, c.get().findViewById<View>(R.id.mAd1).visibility)

        // For a paid user the ad frame is left out of the layout altogether.
        launchPaid()
        val s = Robolectric.buildActivity(ContactInfoSettingsActivity::class.java).setup().get()
        assertNull(s.findViewById<FrameLayout>(R.id.flAdmob))
    }

    @Test
    fun moreAppAdapterListsAppsAndOpensTheLink() {
        // A plain activity hosts the list, so the adapter is checked apart from any screen of the
        // app.
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = RecyclerView(a).apply { layoutManager = LinearLayoutManager(a) }
        val adapter = MoreAppAdapter(a)
        list.adapter = adapter
        a.setContentView(list)
        adapter.updateData(listOf(AppInfo("One", R.drawable.ic_star, "https://x/one"), AppInfo("Two", R.drawable.ic_star, "https://x/two")))
        idle()
        // After idle the list has laid out one child per item.
        assertEquals(2, list.childCount)
        val holder = list.findViewHolderForAdapterPosition(1)!!
        assertEquals("Two", holder.itemView.findViewById<TextView>(R.id.tvAppName).text)
        holder.itemView.performClick()
        a.next()!!.run { assertEquals(Intent.ACTION_VIEW, action); assertEquals("https://x/two", dataString) }
    }

    @Test
    fun contactObserverPostsAChangeMessage() {
        val got = ArrayList<Int>()
        // The handler records each message's what, so the test can see exactly what the observer
        // posts.
        val observer = ContactObserver(Handler(Looper.getMainLooper()) { got += it.what; true })
        app.contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer)
        app.contentResolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null)
        idle()
        // One notification produces exactly one message, MESSAGE_CHANGED_CONTACT.
        assertEquals(listOf(MESSAGE_CHANGED_CONTACT), got)
    }

    @Test
    fun prefsPaceAdsAndKeepTheSimSlot() {
        val prefs = Prefs.init(app)
        assertFalse(prefs.shouldShowAds())
        // Six clicks are enough for an ad once no ad has been shown yet.
        repeat(6) { prefs.increaseClickedNumber() }
        assertTrue(prefs.shouldShowAds())
        // After an ad the count starts again, and within 8 s enough clicks are not enough.
        prefs.resetShowAds()
        assertFalse(prefs.shouldShowAds())
        repeat(6) { prefs.increaseClickedNumber() }
        assertFalse(prefs.shouldDeltaTimeShowAds())
        assertFalse(prefs.shouldShowAds())

        // -1 is the default while no slot is stored.
        assertEquals(-1, prefs.defaultSIMSlot)
        prefs.defaultSIMSlot = 1
        // A new Prefs.init reads back the stored slot.
        assertEquals(1, Prefs.init(app).defaultSIMSlot)
    }
}
