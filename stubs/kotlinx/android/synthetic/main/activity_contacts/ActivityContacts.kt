// Stand-in for the Kotlin Android Extensions synthetic view accessors of layout activity_contacts
// (that compiler plugin does not run under Kotlin 2.x).
package kotlinx.android.synthetic.main.activity_contacts

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.lorlavel.contactsapp.R

/**
 * Each accessor looks up its view with findViewById on every read and keeps no cache. The Kotlin
 * Android Extensions plugin, by contrast, stores each view it finds in a map on the activity and
 * reuses it.
 */
val Activity.drawerLayout: DrawerLayout get() = findViewById(R.id.drawerLayout)
val Activity.rlRootView: RelativeLayout get() = findViewById(R.id.rlRootView)
val Activity.rlToolbar: RelativeLayout get() = findViewById(R.id.rlToolbar)
val Activity.frMenuNavigation: FrameLayout get() = findViewById(R.id.frMenuNavigation)
val Activity.btnMenu: TextView get() = findViewById(R.id.btnMenu)
val Activity.btnAddContact: TextView get() = findViewById(R.id.btnAddContact)
val Activity.rlSelectedToolbar: RelativeLayout get() = findViewById(R.id.rlSelectedToolbar)
val Activity.rlSelect: RelativeLayout get() = findViewById(R.id.rlSelect)
val Activity.ivSelect: ImageView get() = findViewById(R.id.ivSelect)
val Activity.tvSelectedCount: TextView get() = findViewById(R.id.tvSelectedCount)
val Activity.btnSelectedMenu: FrameLayout get() = findViewById(R.id.btnSelectedMenu)
val Activity.ivSelectedMenu: TextView get() = findViewById(R.id.ivSelectedMenu)
val Activity.btnDelete: TextView get() = findViewById(R.id.btnDelete)
val Activity.btnShare: FrameLayout get() = findViewById(R.id.btnShare)
val Activity.ivShare: TextView get() = findViewById(R.id.ivShare)
val Activity.frContentContacts: FrameLayout get() = findViewById(R.id.frContentContacts)
val Activity.fabKeypad: FloatingActionButton get() = findViewById(R.id.fabKeypad)
val Activity.navView: NavigationView get() = findViewById(R.id.navView)
