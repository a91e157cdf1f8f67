package com.evdeno.admoblib.network

import android.content.Context
import android.net.ConnectivityManager

/**
 * Tells whether the device has a connected network.
 */
class NoConnectionInterceptor(private val context: Context) {

    /**
     * Reports true when connected, false when not, and null when there is no active network or
     * no connectivity service.
     */
    fun intercept(callback: (Boolean?) -> Unit) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        callback(connectivityManager?.activeNetworkInfo?.isConnected)
    }
}
