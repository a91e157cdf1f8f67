package com.lorlavel.contactsapp.common

import android.content.Context
import android.content.SharedPreferences

/**
 * Settings kept for the whole app in the shared preferences file named Config.APP_PREFS_NAME.
 * init must run first (MyApplication does it).
 */
object AppSettings {
    private const val KEY_TREE_URI = "key_tree_uri"

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences(Config.APP_PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * The folder picked for saving vCard files, kept so later saves reuse it; null until one is picked.
     */
    var treeUri: String?
        get() = prefs.getString(KEY_TREE_URI, null)
        set(value) = prefs.edit().putString(KEY_TREE_URI, value).apply()
}
