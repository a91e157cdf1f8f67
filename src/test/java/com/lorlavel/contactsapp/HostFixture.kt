package com.lorlavel.contactsapp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.ContactsContract
import com.lorlavel.contactsapp.host.ContactsProviderStub
import com.lorlavel.contactsapp.host.DocumentTreeProviderStub
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part for the start and the tests: the two stand-ins, the permissions, the picker's answer. */
object HostFixture {

    /** Registers both stand-ins and grants the permissions (the read ones by default); returns the contacts stand-in. */
    fun start(vararg permissions: String = arrayOf(Manifest.permission.READ_CONTACTS,
        Manifest.permission.READ_EXTERNAL_STORAGE)): ContactsProviderStub {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        Robolectric.setupContentProvider(DocumentTreeProviderStub::class.java, DocumentTreeProviderStub.AUTHORITY)
        return Robolectric.setupContentProvider(ContactsProviderStub::class.java, ContactsContract.AUTHORITY)
    }

    /** Adds one contact a line: "name, number, account type, account name"; an empty number makes one without. */
    fun fill(contacts: ContactsProviderStub, lines: List<String>) {
        lines.filter { it.isNotBlank() && !it.startsWith("#") }.forEach {
            val f = it.split(",").map { field -> field.trim() } + listOf("", "", "")
            contacts.addContact(f[0], f[1], f[2], f[3])
        }
    }

    /** Answers the folder picker the app started (ACTION_OPEN_DOCUMENT_TREE) with a folder of the storage. */
    fun answerFolderPicker(activity: Activity, folder: String = "Download"): Boolean {
        val started = shadowOf(activity).peekNextStartedActivityForResult() ?: return false
        if (started.intent.action != Intent.ACTION_OPEN_DOCUMENT_TREE) return false
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().setData(DocumentTreeProviderStub.treeUri(folder)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION))
        return true
    }

    /** Runs the main looper while the app's background tasks work, until done() or the timeout. */
    fun settle(timeoutMs: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }
}
