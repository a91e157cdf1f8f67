/*
 * A horizontal layout that inflates a fixed ad row and fills it once, in the constructor, from XML
 * attributes: an icon, a headline, optional body text, and a call-to-action button whose colours
 * and background shape can be set. Changing the attributes after construction has no effect.
 * Tapping the button opens the required app URL with a view intent.
 */
package com.evdeno.admoblib.ui

import android.content.Context
import android.content.Intent
import android.content.res.TypedArray
import android.graphics.Color
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.evdeno.admoblib.R
import com.evdeno.admoblib.exceptions.AppUrlRequiredException
import kotlinx.android.synthetic.main.offline_native_banner_ad.view.*

class OfflineNativeBannerAd(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {




    init {
        inflate(context, R.layout.offline_native_banner_ad, this)
        // The attribute array is read in full before any view is touched, and it is recycled only
        // at the end of init.
        val array: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.OfflineNativeBannerAd,0,0)
        // Unset colours fall back to white, the button falls back to the rounded background, and
        // body text is shown unless is_body is set to false.
        val buttonShape : Int = array.getResourceId(R.styleable.OfflineNativeBannerAd_button_shape ,R.drawable.rounded_button_bg)
        val buttonTextColor : Int = array.getColor(R.styleable.OfflineNativeBannerAd_button_text_color, Color.WHITE)
        val headlineTextColor : Int = array.getColor(R.styleable.OfflineNativeBannerAd_headline_text_color, Color.WHITE)
        val bodyTextColor : Int = array.getColor(R.styleable.OfflineNativeBannerAd_body_text_color, Color.WHITE)
        val enableBodyText : Boolean = array.getBoolean(R.styleable.OfflineNativeBannerAd_is_body , true)
        val adTitle : String? = array.getString(R.styleable.OfflineNativeBannerAd_ad_title)
        val adBody : String? = array.getString(R.styleable.OfflineNativeBannerAd_ad_body)
        val adButtonText : String? = array.getString(R.styleable.OfflineNativeBannerAd_ad_button_text)
        // An icon id of 0 means no icon attribute was given.
        val adIcon : Int = array.getResourceId(R.styleable.OfflineNativeBannerAd_ad_icon , 0)
        // A missing ad_app_url throws AppUrlRequiredException, so inflating this view without that
        // attribute fails.
        val appUrl = array.getString(R.styleable.OfflineNativeBannerAd_ad_app_url) ?: throw AppUrlRequiredException()

        ad_app_icon.setImageResource(adIcon)
        ad_call_to_action.setBackgroundResource(buttonShape)
        ad_call_to_action.setTextColor(buttonTextColor)
        ad_call_to_action.text = adButtonText
        ad_headline.setTextColor(headlineTextColor)
        ad_headline.text = adTitle
        // GONE rather than INVISIBLE, so a hidden body takes no space in the row.
        ad_body.visibility = when(enableBodyText) {
            true -> View.VISIBLE
            false -> View.GONE
        }
        ad_body.setTextColor(bodyTextColor)
        ad_body.text = adBody

        ad_call_to_action.setOnClickListener {
            // The URL string captured at construction is parsed again on each tap.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)))
        }




        invalidate()






        array.recycle()


    }


}
