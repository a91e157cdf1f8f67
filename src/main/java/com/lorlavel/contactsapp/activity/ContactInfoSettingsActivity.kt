/*
 * Lets the user pick which contact fields to include: name, phone number or both. When both are
 * included, it also lets the user pick the separator that goes between them, then saves the
 * choices and returns them. onCreate reads both choices from ConfigManager, draws them with the
 * two render methods and sets up a native ad unless the user is premium. Each click in onClick
 * changes one of the two fields and redraws it. Nothing is stored until done() writes the
 * preferences and returns them as result extras. The back button only calls onBackPressed and
 * writes nothing.
 */
package com.lorlavel.contactsapp.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView

import com.facebook.shimmer.ShimmerFrameLayout
import com.evdeno.admoblib.ads.OnAdListener
import com.evdeno.admoblib.ui.EvdeNoNativeAd
import com.lorlavel.contactsapp.R
import com.lorlavel.contactsapp.common.Constant
import com.lorlavel.contactsapp.common.sharedpreferences.ConfigManager
import com.lorlavel.contactsapp.util.setImageAttrResource
import com.lorlavel.contactsapp.util.tryIgnore

class ContactInfoSettingsActivity : BaseActivity(), View.OnClickListener {
    /**
     * Mode encoding, as drawn by checkCheckboxContactInfo: 0 means both fields are checked, 1
     * means only the name is checked, and 2 means only the phone number is checked.
     */
    private var contactInfoCheckedMode = 0

    /**
     * Separator position from 1 to 5, matching the newline, tab, minus, plus and slash rows in
     * that order.
     */
    private var separatedByCheckedPosition = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_info_settings)

        findViewById<LinearLayout>(R.id.btnBack).setOnClickListener(this)
        findViewById<Button>(R.id.btnDone).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlContactName).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlPhoneNumber).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlNewline).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlTab).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlMinusSign).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlPlusSign).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlSlash).setOnClickListener(this)

        val configManager = ConfigManager(this)
        // These defaults match the field initializers, so a first run shows both fields checked
        // with newline selected.
        contactInfoCheckedMode = configManager.getInt(Constant.KEY_CONTACT_INFO_MODE, 0)
        separatedByCheckedPosition = configManager.getInt(Constant.KEY_SEPARATED_BY_POSITION, 1)

        // Runs after the saved values are read, so the views show the stored selection rather than
        // the initializer values.
        checkCheckboxContactInfo()
        checkRadioSeparatedBy()

        //ads
        if (configManager.isPremium) {
            // For premium users the ad frame is removed from the scroll view, so no ad is loaded.
            findViewById<ScrollView>(R.id.mainContent).removeView(findViewById(R.id.flAdmob))
        } else {
            // The shimmer acts as a placeholder until the listener reports a result. Both branches
            // stop and hide it. On failure the ad view is also hidden.
            findViewById<ShimmerFrameLayout>(R.id.shimmerViewContainer).startShimmer()

            findViewById<EvdeNoNativeAd>(R.id.mAd1)
                .setAdListener {
                    when (it) {
                        is OnAdListener.OnAdFailedToLoad -> tryIgnore {
                            findViewById<ShimmerFrameLayout>(R.id.shimmerViewContainer).stopShimmer()

                            findViewById<EvdeNoNativeAd>(R.id.mAd1).visibility =
                                View.GONE
                            findViewById<ShimmerFrameLayout>(R.id.shimmerViewContainer).visibility =
                                View.GONE
                        }
                        is OnAdListener.OnAdLoaded -> tryIgnore {
                            // The loaded ad is bound before the ad view is made visible.
                            it.bindAdView()

                            findViewById<ShimmerFrameLayout>(R.id.shimmerViewContainer).stopShimmer()

                            findViewById<EvdeNoNativeAd>(R.id.mAd1).visibility =
                                View.VISIBLE
                            findViewById<ShimmerFrameLayout>(R.id.shimmerViewContainer).visibility =
                                View.GONE
                        }
                    }
                }.loadAd()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnBack -> {
                onBackPressed()
            }
            R.id.btnDone -> {
                done()
            }
            R.id.rlContactName -> {
                // In mode 1 only the name is checked, so this click is ignored and at least one
                // field always stays checked. The formula 2 - mode toggles the name: 0 becomes 2,
                // which unchecks it, and 2 becomes 0, which checks it again.
                if (contactInfoCheckedMode != 1) {
                    contactInfoCheckedMode = 2 - contactInfoCheckedMode
                    checkCheckboxContactInfo()
                }
            }
            R.id.rlPhoneNumber -> {
                // This mirrors the name row. The click is ignored in mode 2, and 1 - mode maps 0
                // to 1 (phone unchecked) and 1 back to 0.
                if (contactInfoCheckedMode != 2) {
                    contactInfoCheckedMode = 1 - contactInfoCheckedMode
                    checkCheckboxContactInfo()
                }
            }
            R.id.rlNewline -> {
                // Each separator row sets its own fixed position. Because the redraw clears every
                // radio first, only one shows as checked.
                separatedByCheckedPosition = 1
                checkRadioSeparatedBy()
            }
            R.id.rlTab -> {
                separatedByCheckedPosition = 2
                checkRadioSeparatedBy()
            }
            R.id.rlMinusSign -> {
                separatedByCheckedPosition = 3
                checkRadioSeparatedBy()
            }
            R.id.rlPlusSign -> {
                separatedByCheckedPosition = 4
                checkRadioSeparatedBy()
            }
            R.id.rlSlash -> {
                separatedByCheckedPosition = 5
                checkRadioSeparatedBy()
            }
        }
    }

    /**
     * The same values are saved to preferences and returned as extras under the same keys, with
     * RESULT_OK, before the activity finishes.
     */
    private fun done() {
        val configManager = ConfigManager(this)
        configManager.putInt(Constant.KEY_CONTACT_INFO_MODE, contactInfoCheckedMode)
        configManager.putInt(Constant.KEY_SEPARATED_BY_POSITION, separatedByCheckedPosition)

        val intent = Intent()
        intent.putExtra(Constant.KEY_CONTACT_INFO_MODE, contactInfoCheckedMode)
        intent.putExtra(Constant.KEY_SEPARATED_BY_POSITION, separatedByCheckedPosition)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun checkCheckboxContactInfo() {
        // Both boxes are first set to checked, then the when block unchecks the one the mode
        // leaves out. The separator list is shown only in mode 0, since a separator only matters
        // when both fields appear. A stored mode outside 0 to 2 leaves both boxes checked and does
        // not change the list's visibility.
        setImageAttrResource(
            findViewById(R.id.checkboxContactName),
            R.attr.drawable_check_box_green
        )
        setImageAttrResource(
            findViewById(R.id.checkboxPhoneNumber),
            R.attr.drawable_check_box_green
        )
        when (contactInfoCheckedMode) {
            0 -> findViewById<LinearLayout>(R.id.llSeparatedBy).visibility =
                View.VISIBLE
            1 -> {
                setImageAttrResource(
                    findViewById(R.id.checkboxPhoneNumber),
                    R.attr.drawable_check_box_outline_blank_dark_grey
                )
                findViewById<LinearLayout>(R.id.llSeparatedBy).visibility =
                    View.GONE
            }
            2 -> {
                setImageAttrResource(
                    findViewById(R.id.checkboxContactName),
                    R.attr.drawable_check_box_outline_blank_dark_grey
                )
                findViewById<LinearLayout>(R.id.llSeparatedBy).visibility =
                    View.GONE
            }
        }
    }

    private fun checkRadioSeparatedBy() {
        // All five radios are reset to unchecked before the selected one is marked. A position
        // outside 1 to 5 therefore leaves no radio checked.
        setImageAttrResource(
            findViewById(R.id.radioNewline),
            R.attr.drawable_radio_button_unchecked_green_24dp
        )
        setImageAttrResource(
            findViewById(R.id.radioTab),
            R.attr.drawable_radio_button_unchecked_green_24dp
        )
        setImageAttrResource(
            findViewById(R.id.radioMinusSign),
            R.attr.drawable_radio_button_unchecked_green_24dp
        )
        setImageAttrResource(
            findViewById(R.id.radioPlusSign),
            R.attr.drawable_radio_button_unchecked_green_24dp
        )
        setImageAttrResource(
            findViewById(R.id.radioSlash),
            R.attr.drawable_radio_button_unchecked_green_24dp
        )

        when (separatedByCheckedPosition) {
            1 -> setImageAttrResource(
                findViewById(R.id.radioNewline),
                R.attr.drawable_radio_button_checked_green_24dp
            )
            2 -> setImageAttrResource(
                findViewById(R.id.radioTab),
                R.attr.drawable_radio_button_checked_green_24dp
            )
            3 -> setImageAttrResource(
                findViewById(R.id.radioMinusSign),
                R.attr.drawable_radio_button_checked_green_24dp
            )
            4 -> setImageAttrResource(
                findViewById(R.id.radioPlusSign),
                R.attr.drawable_radio_button_checked_green_24dp
            )
            5 -> setImageAttrResource(
                findViewById(R.id.radioSlash),
                R.attr.drawable_radio_button_checked_green_24dp
            )
        }
    }
}
