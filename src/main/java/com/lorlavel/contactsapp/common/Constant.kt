/*
 * Shared keys and values: preference and purchase keys, account names and types for several device
 * makers, file extensions, SIM slot indices and the list of theme styles.
 */
package com.lorlavel.contactsapp.common

import com.lorlavel.contactsapp.R

object Constant {

    const val KEY_THEME_INDEX = "key_theme_index"

    /**
     * KEY_CONTACTS_WITH_PHONE_NUMBERS and CONTACTS_WITH_PHONE_NUMBERS hold the same string, and so
     * do the two "no phone number" pairs, so their values cannot tell them apart.
     */
    const val KEY_CONTACTS_WITH_PHONE_NUMBERS = "menu_contacts.with.phone.numbers"

    const val KEY_CONTACTS_WITH_NO_PHONE_NUMBER = "menu_contacts.with.no.phone.number"

    const val CONTACTS_WITH_PHONE_NUMBERS = "menu_contacts.with.phone.numbers"

    const val CONTACTS_WITH_NO_PHONE_NUMBER = "menu_contacts.with.no.phone.number"

    const val KEY_OPEN_APP_TIMES = "open.app.times"

    const val MAX_DELETE_CONTACTS = 300

    const val ACTION_SHOW_PRICE = "action_show_price"

    const val KEY_PRICE = "price"

    const val SKU_AD_FREE_VERSION = "pro_version"

    const val KEY_PURCHASE_TOKEN_IAB = "key_purchase_token_iab"

    const val KEY_PRODUCT_ID_IAB = "key_product_id_iab"

    const val KEY_PACKAGE_NAME_IAB = "key_package_name_iab"

    const val KEY_SHOW_ADS_VALUE = "show.ads.value"

    const val KEY_CONTACT_INFO_MODE = "contact.info.checked.mode"

    const val KEY_SEPARATED_BY_POSITION = "separated.by.checked.position"

    const val PHONE = "phone"

    const val SIM = "sim"

    const val DEVICE = "device"

    const val ACCOUNT_NAME_PHONE = "PHONE"

    const val ACCOUNT_NAME_SIM = "SIM"

    const val ACCOUNT_NAME_SIM2 = "SIM2"

    const val ACCOUNT_NAME_ASUS_PHONE = "Device"

    const val ACCOUNT_NAME_ASUS_SIM = "Sim card"

    /**
     * This is the same string as ACCOUNT_NAME_ASUS_SIM, so the name alone cannot tell the two
     * slots apart. The matching type constants below do differ.
     */
    const val ACCOUNT_NAME_ASUS_SIM2 = "Sim card"

    const val ACCOUNT_NAME_VIVO_PHONE = "Phone"

    const val ACCOUNT_NAME_VIVO_SIM = "USIM0"

    const val ACCOUNT_NAME_VIVO_SIM2 = "USIM1"

    const val ACCOUNT_TYPE_PHONE = "vnd.sec.contact.phone"

    const val ACCOUNT_TYPE_SIM = "vnd.sec.contact.sim"

    const val ACCOUNT_TYPE_SIM2 = "vnd.sec.contact.sim2"

    const val ACCOUNT_TYPE_ASUS_PHONE = "asus.local.phone"

    const val ACCOUNT_TYPE_ASUS_SIM = "asus.local.simcard"

    const val ACCOUNT_TYPE_ASUS_SIM2 = "asus.local.simcard2"

    const val ACCOUNT_TYPE_VIVO_PHONE = "Local Phone Account"

    const val ACCOUNT_TYPE_VIVO_SIM = "USIM Account"

    const val ACCOUNT_TYPE_DOCOMO_PHONE = "com.android.nttdocomo"

    const val ACCOUNT_TYPE_GOOGLE = "com.google"

    const val KEY_CONTACT_TYPES = "contact.types"

    const val KEY_LAUNCH_TIMES = "key_launch_times"

    /**
     * SaveToVcfFileTask appends this to the export file name.
     */
    const val VCF_FORMAT = ".vcf"

    const val TXT_FORMAT = ".txt"

    /**
     * The slots are numbered from zero.
     */
    const val SLOT_1 = 0

    const val SLOT_2 = 1

    /**
     * Each theme is identified by its position in this list, so reordering it changes which style
     * an index gives.
     */
    private val THEMES = arrayListOf(
        R.style.AppTheme,
        R.style.AppTheme2,
        R.style.AppTheme3,
        R.style.AppTheme4,
        R.style.AppTheme5,
        R.style.AppTheme6,
        R.style.AppTheme7,
        R.style.AppTheme8,
        R.style.AppTheme9
    )

    /**
     * Returns the list object itself, not a copy, so a change made through it alters the shared
     * list.
     */
    fun getTHEMES(): ArrayList<Int> = THEMES
}
