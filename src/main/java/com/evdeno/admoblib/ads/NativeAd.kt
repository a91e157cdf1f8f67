package com.evdeno.admoblib.ads

/**
 * A native ad request: the ad unit it asks for.
 */
class NativeAd private constructor(val adId: String?) {

    class Builder {
        private var adId: String? = null

        fun adId(adId: String?) = apply { this.adId = adId }

        fun build() = NativeAd(adId)
    }
}
