/*
 * Initialises AppSettings at startup and stores itself for the lazy instance accessor, which
 * throws if it is read before onCreate has run.
 */
package com.lorlavel.contactsapp

import androidx.multidex.MultiDexApplication
import com.lorlavel.contactsapp.common.AppSettings

class MyApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        AppSettings.init(applicationContext)

        HOLDER.INSTANCE = this
    }

    private object HOLDER {
        lateinit var INSTANCE: MyApplication
    }

    companion object {

        val instance: MyApplication by lazy { HOLDER.INSTANCE }
    }
}
