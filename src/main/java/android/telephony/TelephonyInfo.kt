package android.telephony

import android.content.Context
import android.os.Build

/**
 * The app's own helper (not a platform class): SIM slot information from TelephonyManager. Each
 * read asks TelephonyManager again, so a SIM inserted or removed later is seen.
 */
class TelephonyInfo private constructor(context: Context) {

    private val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    /** More than one SIM slot (slot count is known from Android 6). */
    val isDualSIM: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && telephonyManager.phoneCount > 1

    val isSIM1Ready: Boolean
        get() = isSIMReady(0)

    val isSIM2Ready: Boolean
        get() = isSIMReady(1)

    /**
     * The state of a given slot is readable from Android 8; before that only the default SIM's
     * state is, and it stands for the first slot.
     */
    private fun isSIMReady(slot: Int): Boolean = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ->
            telephonyManager.getSimState(slot) == TelephonyManager.SIM_STATE_READY
        slot == 0 -> telephonyManager.simState == TelephonyManager.SIM_STATE_READY
        else -> false
    }

    companion object {
        @Volatile
        private var instance: TelephonyInfo? = null

        @JvmStatic
        fun getInstance(context: Context): TelephonyInfo =
            instance ?: synchronized(this) {
                instance ?: TelephonyInfo(context.applicationContext).also { instance = it }
            }
    }
}
