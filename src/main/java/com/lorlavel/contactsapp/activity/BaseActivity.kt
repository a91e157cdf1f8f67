package com.lorlavel.contactsapp.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lorlavel.contactsapp.common.Constant
import com.lorlavel.contactsapp.common.sharedpreferences.ConfigManager

/**
 * Applies the theme chosen by the user (stored theme index) before the activity is created.
 */
abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(Constant.getTHEMES()[ConfigManager(this).themeIndex])
        super.onCreate(savedInstanceState)
    }
}
