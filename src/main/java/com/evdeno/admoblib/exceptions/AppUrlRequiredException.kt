package com.evdeno.admoblib.exceptions

/**
 * Thrown when an offline native banner ad is declared without its app URL.
 */
class AppUrlRequiredException : RuntimeException("ad_app_url is required for OfflineNativeBannerAd")
