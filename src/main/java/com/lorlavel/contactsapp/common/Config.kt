/*
 * App-wide settings: the export folder name, store link prefixes, the preferences file name and
 * advertising values.
 */
package com.lorlavel.contactsapp.common

object Config {

    /**
     * This folder is created under the external storage root by SaveToVcfFileTask.
     */
    const val APP_FOLDER_NAME = "simpleContacts"

    /**
     * The store prefixes end in "id=" so that a package id can be appended.
     */
    const val MARKET_STORE_URL = "market://details?id="

    const val PLAY_STORE_URL = "https://play.google.com/store/apps/details?id="

    const val APP_PREFS_NAME = "app_prefs_name"

    const val NO_OF_DATA_BETWEEN_BANNER_ADS = 100

    const val LIMIT_OF_BANNER_ADS = 10

    const val DELTA_TIME_SHOW_ADS_DEFAULT = 8000L

    const val NUMBER_OF_CLICK_TO_SHOW_ADS_DEFAULT = 7

    const val FIRST_BANNER_AD_INDEX = 100

    const val SHOULD_SHOW_ADS = true

}
