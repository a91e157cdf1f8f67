package com.evdeno.admoblib

import android.content.Context
import com.evdeno.admoblib.ads.NativeAd
import com.evdeno.admoblib.network.NoConnectionInterceptor

/**
 * simple extension for create native ad instance
 *
 * there is example on this extension
 * <pre>
 * <context>.EvdeNoNativeAd {
 *      adId(EvdeNoAds.NATIVE_AD_ID) <- initials adId on builder
 * }
 * </pre>
 * @param init extension for other NativeAd.Builder's attributes.
 * */
fun Context.EvdeNoNativeAd(init: NativeAd.Builder.() -> Unit): NativeAd {
    // Each call starts from a new builder, so settings from one ad never carry over to the next.
    val builder = NativeAd.Builder()
    builder.init()
    return builder.build()
}

/**
 * The callback takes a nullable Boolean, so callers must handle a null result as well as true or
 * false.
 */
fun Context.isOnline(callback: (hasConnection: Boolean?) -> Unit) {
    NoConnectionInterceptor(this).intercept(callback)
}
