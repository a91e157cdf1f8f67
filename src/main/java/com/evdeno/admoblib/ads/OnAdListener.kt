package com.evdeno.admoblib.ads

import android.view.View
import android.view.ViewGroup

/**
 * Outcome of a native ad load.
 */
sealed class OnAdListener {

    /**
     * An ad was loaded; bindAdView puts its view into the ad container.
     */
    class OnAdLoaded(private val container: ViewGroup, private val adView: View) : OnAdListener() {
        fun bindAdView() {
            container.removeAllViews()
            container.addView(adView)
        }
    }

    /**
     * No ad: no connection, or the ad network had none to give.
     */
    object OnAdFailedToLoad : OnAdListener()
}
