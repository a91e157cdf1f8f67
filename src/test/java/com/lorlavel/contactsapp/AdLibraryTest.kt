/*
 * Robolectric tests of the bundled ad helper. They check that an interstitial without an id is
 * refused and that showing one runs the caller's code once, that the offline banner needs an app
 * URL and fills its views from attributes, and that isOnline reports connected, disconnected and
 * no-network states.
 */
package com.lorlavel.contactsapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.evdeno.admoblib.exceptions.AppUrlRequiredException
import com.evdeno.admoblib.exceptions.InterstitialAdIdNullException
import com.evdeno.admoblib.ads.EvdeNoInterstitial
import com.evdeno.admoblib.isOnline
import com.evdeno.admoblib.ui.OfflineNativeBannerAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** The bundled ad helper: interstitial, offline banner, connection check. */
@RunWith(RobolectricTestRunner::class)
class AdLibraryTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun interstitialNeedsAnIdAndGoesOnWithoutAnAd() {
        // Initialising with null must fail; the test then initialises again with a real id before
        // showing.
        assertThrows(InterstitialAdIdNullException::class.java) { EvdeNoInterstitial.initialize(app, null) }
        EvdeNoInterstitial.initialize(app, "unit")
        var calls = 0
        // With no ad ready, showing is expected to run the callback at once, exactly one time.
        EvdeNoInterstitial.showInterstitial { calls++ }
        assertEquals(1, calls)
        // The first load then fails: the caller is not run a second time.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, calls)
    }

    @Test
    fun offlineBannerBuildsFromItsAttributesAndOpensTheApp() {
        // A set-up activity is used so that the banner's button click can be read back as a
        // started activity through its shadow.
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.ad_title, "Title")
            .addAttribute(R.attr.ad_button_text, "Get")
            .addAttribute(R.attr.is_body, "false")
        // The same attributes without ad_app_url must make the constructor throw.
        assertThrows(AppUrlRequiredException::class.java) { OfflineNativeBannerAd(a, attrs.build()) }
        val ad = OfflineNativeBannerAd(a, attrs.addAttribute(R.attr.ad_app_url, "https://x/app").build())
        assertEquals("Title", ad.findViewById<TextView>(R.id.ad_headline).text)
        // is_body set to false is expected to hide the body view.
        assertEquals(View.GONE, ad.findViewById<View>(R.id.ad_body).visibility)
        val button = ad.findViewById<Button>(R.id.ad_call_to_action)
        assertEquals("Get", button.text)
        button.performClick()
        shadowOf(a).nextStartedActivity.run {
            assertEquals(Intent.ACTION_VIEW, action)
            assertEquals("https://x/app", dataString)
        }
    }

    @Test
    fun isOnlineReportsTheConnection() {
        val cm = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val seen = ArrayList<Boolean?>()
        // Before any change, the default active network is expected to report connected, so the
        // first result is true.
        app.isOnline { seen += it }
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        app.isOnline { seen += it }
        // With no active network the callback gets null, not false.
        cm.setActiveNetworkInfo(null)
        app.isOnline { seen += it }
        assertEquals(listOf(true, false, null), seen)
    }
}
