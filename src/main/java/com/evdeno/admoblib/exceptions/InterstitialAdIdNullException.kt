package com.evdeno.admoblib.exceptions

/**
 * Thrown when the interstitial ad is initialised without an ad unit id.
 */
class InterstitialAdIdNullException : RuntimeException("The interstitial ad id must not be null")
