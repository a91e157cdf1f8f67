// Stand-in for the Kotlin Android Extensions synthetic view accessors of layout offline_native_banner_ad, view form
// (that compiler plugin does not run under Kotlin 2.x).
package kotlinx.android.synthetic.main.offline_native_banner_ad.view

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.evdeno.admoblib.R
import com.makeramen.roundedimageview.RoundedImageView

val View.ad_app_icon: RoundedImageView get() = findViewById(R.id.ad_app_icon)
val View.ad_headline: TextView get() = findViewById(R.id.ad_headline)
val View.ad_body: TextView get() = findViewById(R.id.ad_body)
val View.ad_call_to_action: Button get() = findViewById(R.id.ad_call_to_action)
