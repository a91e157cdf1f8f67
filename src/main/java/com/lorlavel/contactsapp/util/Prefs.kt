/*
 * Keeps ad-pacing state and the default SIM slot in ConfigManager. increaseClickedNumber counts
 * clicks, and shouldShowAds asks whether the count has reached a stored threshold and enough time
 * has passed. After an ad, resetShowAds picks a new threshold, stamps the time and restarts the
 * count.
 */
package com.lorlavel.contactsapp.util

import android.content.Context

import com.lorlavel.contactsapp.common.Config
import com.lorlavel.contactsapp.common.sharedpreferences.ConfigManager

import java.util.Random

/**
 * The constructor is private, and each init call builds a fresh instance over the same stored
 * keys.
 */
class Prefs private constructor(context: Context) {
    private val KEY_CLICKED_NUMBER = "key_click_count"
    private val KEY_SHOW_ADS_CLICK_COUNT = "key_show_ads_click_count"
    private val LAST_TIME_SHOW_ADS = "last_time_show_ads"
    private val KEY_DEFAULT_SIM_SLOT = "KEY_DEFAULT_SIM_SLOT"

    private val configManager: ConfigManager = ConfigManager(context)

    private fun getClickedNumber(): Int {
        // The counter starts at 1, not 0, both before first use and after a reset.
        return configManager.getInt(KEY_CLICKED_NUMBER, 1)
    }

    fun increaseClickedNumber() {
        val number = getClickedNumber()
        configManager.putInt(KEY_CLICKED_NUMBER, number + 1)
        LogUtils.e("DevLog", "increaseClickedNumber: ${number + 1}")
    }

    private fun resetClickedNumber() {
        configManager.putInt(KEY_CLICKED_NUMBER, 1)
    }

    fun resetShowAds() {
        val click = getClickedNumber()
        // With a default of 5, a count equal to the default draws 1 or 2, giving a threshold of 4
        // or 3. Any other count draws 0 to 2, giving 5, 4 or 3.
        val randomNumber = if (click == Config.NUMBER_OF_CLICK_TO_SHOW_ADS_DEFAULT) Random().nextInt(2)+1 else Random().nextInt(3)
        val showAds = Config.NUMBER_OF_CLICK_TO_SHOW_ADS_DEFAULT - randomNumber
        setNumberOfClickToShowAds(showAds)
        setLastTimeShowAds()
        resetClickedNumber()
    }

    private fun setLastTimeShowAds() {
        configManager.putLong(LAST_TIME_SHOW_ADS, System.currentTimeMillis())
    }

    private fun getDeltaTimeShowAds(): Long {
        // With no stored time, the delta is the full epoch milliseconds, so the time gate passes
        // before any ad has been shown.
        return System.currentTimeMillis() - configManager.getLong(LAST_TIME_SHOW_ADS, 0)
    }


    fun shouldShowAds(): Boolean {
        return getClickedNumber() >= getShowAdsClickCount() && getDeltaTimeShowAds() > Config.DELTA_TIME_SHOW_ADS_DEFAULT
    }

    /**
     * This applies the time gate alone, ignoring the click count.
     */
    fun shouldDeltaTimeShowAds(): Boolean {
        return getDeltaTimeShowAds() > Config.DELTA_TIME_SHOW_ADS_DEFAULT//thoi gian tao qc
    }

    private fun getShowAdsClickCount(): Int {
        return configManager.getInt(KEY_SHOW_ADS_CLICK_COUNT, Config.NUMBER_OF_CLICK_TO_SHOW_ADS_DEFAULT)
    }

    private fun setNumberOfClickToShowAds(value: Int) {
        configManager.putInt(KEY_SHOW_ADS_CLICK_COUNT, value)
    }

    companion object {
        fun init(context: Context): Prefs {
            return Prefs(context)
        }
    }

    /**
     * This reads -1 when no slot has been saved.
     */
    var defaultSIMSlot: Int
        get() = configManager.getInt(KEY_DEFAULT_SIM_SLOT, -1)
        set(value) {
            configManager.putInt(KEY_DEFAULT_SIM_SLOT, value)
        }

}
