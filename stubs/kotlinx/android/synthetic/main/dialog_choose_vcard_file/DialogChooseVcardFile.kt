// Stand-in for the Kotlin Android Extensions synthetic view accessors of layout dialog_choose_vcard_file
// (that compiler plugin does not run under Kotlin 2.x).
package kotlinx.android.synthetic.main.dialog_choose_vcard_file

import android.app.Dialog
import android.widget.TextView
import com.lorlavel.contactsapp.R
import com.lorlavel.contactsapp.widget.MaxHeightRecyclerView

val Dialog.recyclerView: MaxHeightRecyclerView get() = findViewById(R.id.recyclerView)
val Dialog.btnCancel: TextView get() = findViewById(R.id.btnCancel)
val Dialog.btnOK: TextView get() = findViewById(R.id.btnOK)
