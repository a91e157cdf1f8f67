/*
 * Thin wrappers that pass tag and message unchanged to the android.util.Log method of the same
 * level.
 */
package com.lorlavel.contactsapp.util

import android.util.Log

/**
 * Forwards to android.util.Log.
 */
object LogUtils {
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
