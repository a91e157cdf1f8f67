package com.lorlavel.contactsapp.dialog.rate

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import com.lorlavel.contactsapp.R
import com.lorlavel.contactsapp.common.Config
import com.lorlavel.contactsapp.common.Constant
import com.lorlavel.contactsapp.common.sharedpreferences.ConfigManager

/**
 * Star-rating prompt shown once the app was launched often enough and long enough ago.
 */
object AppRater {
    private const val KEY_FIRST_LAUNCH = "first_launch_time"
    private const val KEY_DONT_SHOW_AGAIN = "dont_show_again"
    private const val DAY_MILLIS = 24L * 60 * 60 * 1000

    class StarBuilder(private val context: Context, private val packageName: String) {
        private var message: String? = null
        private var rateText: String? = null
        private var notNowText: String? = null
        private var neverText: String? = null
        private var notNowListener: DialogInterface.OnClickListener? = null
        private var neverListener: DialogInterface.OnClickListener? = null
        private var minimumStars = 0
        private var timesToLaunch = 0
        private var daysToWait = 0

        /**
         * Fills the message and the three button texts with the default wording; later calls may
         * replace each. Without it, a button with no text is not shown.
         */
        fun showDefault() = apply {
            message = context.getString(R.string.default_message)
            rateText = context.getString(R.string.star_rate_button_text)
            notNowText = context.getString(R.string.star_not_now_button_text)
            neverText = context.getString(R.string.rater_never_button_text)
        }

        /** Lowest rating that opens the store page. */
        fun minimumNumberOfStars(stars: Int) = apply { minimumStars = stars }

        fun timesToLaunch(times: Int) = apply { timesToLaunch = times }

        fun daysToWait(days: Int) = apply { daysToWait = days }

        /** A null text keeps the current one; the listener, if any, runs after "never" is stored. */
        fun neverButton(text: String?, listener: DialogInterface.OnClickListener?) = apply {
            text?.let { neverText = it }
            neverListener = listener
        }

        fun notNowButton(text: String?, listener: DialogInterface.OnClickListener?) = apply {
            text?.let { notNowText = it }
            notNowListener = listener
        }

        fun rateButton(text: String?) = apply { text?.let { rateText = it } }

        fun message(text: String?) = apply { text?.let { message = it } }

        /**
         * Records the date of the first call. Once the launches that ContactsActivity counts reach
         * timesToLaunch and daysToWait days have passed since the first call, and the user has
         * neither chosen "never" nor rated, shows the prompt and returns true; otherwise false.
         */
        fun appLaunched(): Boolean {
            val configManager = ConfigManager(context)
            if (configManager.getBoolean(KEY_DONT_SHOW_AGAIN, false)) return false

            val now = System.currentTimeMillis()
            val launches = configManager.getInt(Constant.KEY_LAUNCH_TIMES, 0)
            val firstLaunch = configManager.getLong(KEY_FIRST_LAUNCH, 0L).takeIf { it > 0L } ?: now
            configManager.putLong(KEY_FIRST_LAUNCH, firstLaunch)

            if (launches < timesToLaunch || now - firstLaunch < daysToWait * DAY_MILLIS) return false

            val ratingBar = RatingBar(context).apply {
                numStars = 5
                stepSize = 1f
            }
            val container = FrameLayout(context).apply {
                addView(
                    ratingBar, FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
                    )
                )
            }
            AlertDialog.Builder(context)
                .setMessage(message)
                .setView(container)
                .setPositiveButton(rateText) { _, _ ->
                    configManager.putBoolean(KEY_DONT_SHOW_AGAIN, true)
                    if (ratingBar.rating >= minimumStars) openStorePage()
                }
                .setNegativeButton(notNowText, notNowListener)
                .setNeutralButton(neverText) { dialog, which ->
                    configManager.putBoolean(KEY_DONT_SHOW_AGAIN, true)
                    neverListener?.onClick(dialog, which)
                }
                .show()
            return true
        }

        private fun openStorePage() {
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Config.MARKET_STORE_URL + packageName)))
            } catch (e: ActivityNotFoundException) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Config.PLAY_STORE_URL + packageName)))
            }
        }
    }
}
