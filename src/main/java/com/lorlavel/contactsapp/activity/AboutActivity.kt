package com.lorlavel.contactsapp.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ShareCompat
import com.lorlavel.contactsapp.R
import java.util.Calendar
import java.util.Locale
import mehdi.sakout.aboutpage.AboutPage
import mehdi.sakout.aboutpage.Element

class AboutActivity : BaseActivity() {

    private fun getCopyRightsElement(): Element {
        val copyRightsElement = Element()
        // The copy_right string is formatted with the current year, read from the device calendar
        // each time the page is built.
        val copyrights = String.format(getString(R.string.copy_right), Calendar.getInstance().get(Calendar.YEAR))
        copyRightsElement.setTitle(copyrights)
        copyRightsElement.setIconDrawable(R.drawable.about_icon_copy_right)
        copyRightsElement.setIconTint(R.color.about_item_icon_color)
        copyRightsElement.setIconNightTint(android.R.color.white)
        copyRightsElement.setGravity(Gravity.CENTER)
        return copyRightsElement
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Passing 0 takes the DAY branch, which turns night mode off only when the current
        // configuration is not already in day mode.
        simulateDayNight(0 /* DAY */)
        // This element has only a title, with no icon or click handler.
        val adsElement = Element()
        adsElement.setTitle("Advertise with us")




        val shareApp = Element()
        shareApp.setTitle(getString(R.string.share_app))
        shareApp.setIconDrawable(R.drawable.ic_menu_share)
        shareApp.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The message/rfc822 type steers the chooser toward email apps. The body is
                // formatted with Locale.US and gets a store link built from this package name.
                val mimeType = "message/rfc822"
                val subject = getString(R.string.subject_invitation_email)
                val body = String.format(
                    Locale.US, getString(R.string.share_app_body_messages),
                    "https://play.google.com/store/apps/details?id=$packageName"
                )
                ShareCompat.IntentBuilder.from(this@AboutActivity)
                    .setType(mimeType)
                    .setSubject(subject)
                    .setText(body)
                    .startChooser()
            }
        })

        val rateApp = Element()
        rateApp.title = getString(R.string.rate_app)
        rateApp.setIconDrawable(R.drawable.ic_star)
        rateApp.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The market scheme opens a store app. If no activity handles it,
                // ActivityNotFoundException sends the user to the web page for the same package
                // id.
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName)
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
                        )
                    )
                }
            }
        })

        var versionName: String
        try {
            // If the lookup fails, the stack trace is printed and versionName becomes empty, so
            // the first row reads "Version " with nothing after it.
            versionName = packageManager.getPackageInfo(packageName, 0).versionName

        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            versionName = ""
        }

        // Items appear in the order they are added, and isRTL(false) fixes the layout to
        // left-to-right.
        val aboutPage: View = AboutPage(this)
            .isRTL(false)
            .addItem(Element().setTitle("Version " + versionName))
            .addItem(adsElement)
            .addItem(shareApp)
            .addEmail(getString(R.string.contact_email))
            .addItem(rateApp)
            .addItem(getCopyRightsElement())
            .setDescription(getString(R.string.app_description))
            .create()


        setContentView(aboutPage)
        // supportActionBar is null when the theme has no action bar, so the up arrow is enabled
        // only when a bar exists.
        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action bar's up arrow reports android.R.id.home. Finishing returns to the previous
        // screen, and all other items go to the superclass.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Simulation of day/night theme
     */
    private fun simulateDayNight(currentSetting: Int) {
        val DAY = 0
        val NIGHT = 1
        val FOLLOW_SYSTEM = 3

        // The mask keeps only the night bits of uiMode, leaving UI_MODE_NIGHT_YES,
        // UI_MODE_NIGHT_NO or UI_MODE_NIGHT_UNDEFINED.
        val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // Values other than 0, 1 and 3 match no branch and change nothing. The DAY and NIGHT
        // branches skip setDefaultNightMode when the current mode already matches.
        when (currentSetting) {
            DAY -> if (currentNightMode != Configuration.UI_MODE_NIGHT_NO) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
            NIGHT -> if (currentNightMode != Configuration.UI_MODE_NIGHT_YES) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
            FOLLOW_SYSTEM -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }

}
