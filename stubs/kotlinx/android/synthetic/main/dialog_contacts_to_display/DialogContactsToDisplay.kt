// Stand-in for the Kotlin Android Extensions synthetic view accessors of layout dialog_contacts_to_display
// (that compiler plugin does not run under Kotlin 2.x).
package kotlinx.android.synthetic.main.dialog_contacts_to_display

import android.app.Dialog
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lorlavel.contactsapp.R
import com.lorlavel.contactsapp.widget.MaxHeightRecyclerView

val Dialog.rvListAccountType: MaxHeightRecyclerView get() = findViewById(R.id.rvListAccountType)
val Dialog.divider: View get() = findViewById(R.id.divider)
val Dialog.cbWithPhoneNumbers: ImageView get() = findViewById(R.id.cbWithPhoneNumbers)
val Dialog.cbWithNoPhoneNumber: ImageView get() = findViewById(R.id.cbWithNoPhoneNumber)
val Dialog.tvCountWithPhoneNumbers: TextView get() = findViewById(R.id.tvCountWithPhoneNumbers)
val Dialog.tvCountWithNoPhoneNumber: TextView get() = findViewById(R.id.tvCountWithNoPhoneNumber)
val Dialog.btnCancel: TextView get() = findViewById(R.id.btnCancel)
val Dialog.btnOK: TextView get() = findViewById(R.id.btnOK)
