package com.evdeno.admoblib.ads

import android.app.Application
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.evdeno.admoblib.exceptions.InterstitialAdIdNullException

/**
 * Holds a single [EvdeNoInterstitial.Companion.mInterstitialAd] so it can be managed and shown from anywhere.
 */
class EvdeNoInterstitial {
    companion object {
        internal var onAdListener: (() -> Unit)? = null
        private var mInterstitialAd: InterstitialAd? = null

        /**
         * Creates the interstitial ad, sets its listener and starts loading it.
         *
         * @param instance  pass your `Application` instance to it.
         * @param interstitialAdId your `interstitialAd` id.
         */
        fun initialize(instance: Application, interstitialAdId: String?) {
            mInterstitialAd = InterstitialAd(instance)
            // The ad unit id is checked after the ad object is created, so a null id throws but
            // still leaves the new unloaded instance in place.
            mInterstitialAd?.adUnitId = interstitialAdId ?: throw InterstitialAdIdNullException()

            mInterstitialAd?.adListener = object : AdListener() {
                override fun onAdFailedToLoad(errorCode: Int) {
                    runListenerOnce()
                }

                override fun onAdClosed() {
                    super.onAdClosed()
                    // After a close, the next ad starts loading before the caller's listener runs,
                    // so one instance is reused for every show.
                    loadInterstitial()
                    runListenerOnce()
                }
            }

            loadInterstitial()
        }

        internal fun loadInterstitial() {
            mInterstitialAd?.let {
                // Skipping the request while a load is running avoids stacking requests when close
                // and initialize both trigger a load.
                if (it.isLoading.not()) {
                    it.loadAd(AdRequest.Builder().build())
                }
            }
        }

        fun showInterstitial(listener: () -> Unit) {
            // The listener is replaced on each call, so only the most recent caller is notified.
            EvdeNoInterstitial.onAdListener = listener
            mInterstitialAd?.let {
                if (it.isLoaded) {
                    it.show()
                } else {
                    // When no ad is ready the listener runs at once, and only once, so the caller
                    // always continues either way.
                    runListenerOnce()
                }
            } ?: run {
                runListenerOnce()
            }
        }

        /**
         * The listener is dropped before it runs, so a later load failure cannot repeat the
         * caller's continuation, and a listener the caller sets while it runs is kept.
         */
        private fun runListenerOnce() {
            val listener = onAdListener
            onAdListener = null
            listener?.invoke()
        }
    }
}
