package com.evdeno.admoblib.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.evdeno.admoblib.ads.OnAdListener
import com.evdeno.admoblib.isOnline

/**
 * Container for a native ad. loadAd reports the outcome to the listener set with setAdListener.
 */
class EvdeNoNativeAd @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private var adListener: ((OnAdListener) -> Unit)? = null

    fun setAdListener(listener: (OnAdListener) -> Unit): EvdeNoNativeAd {
        adListener = listener
        return this
    }

    /**
     * Without a connection the load fails at once. With one, the request would go to the native ad
     * network, but this build bundles no native ad service, so no ad is ever filled and the load
     * fails too. The outcome is reported on the main thread after this call returns.
     */
    fun loadAd() {
        context.isOnline {
            post { adListener?.invoke(OnAdListener.OnAdFailedToLoad) }
        }
    }
}
