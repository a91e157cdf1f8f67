/*
 * Shows a dialog with no title that the user cannot cancel by tapping outside it. It lists the
 * given vCard entries in a RecyclerView through VCardInfoAdapter, and each entry carries an
 * isChecked flag. OK turns the path of the checked entry into a File, hands it to the callback and
 * closes the dialog. Cancel only closes it.
 */
package com.lorlavel.contactsapp.dialog

import android.app.Dialog
import android.content.Context
import android.view.Window
import androidx.recyclerview.widget.LinearLayoutManager
import com.lorlavel.contactsapp.R
import com.lorlavel.contactsapp.adapter.VCardInfoAdapter
import com.lorlavel.contactsapp.mvp.model.VCardInfo
import kotlinx.android.synthetic.main.dialog_choose_vcard_file.*
import java.io.File

class ChooseVCardFileDialog(context: Context, vCards: List<VCardInfo>, private val onChoseVCardFiles: OnChoseVCardFiles) :
        Dialog(context) {

    init {
        setCancelable(false)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_choose_vcard_file)

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = VCardInfoAdapter(context, vCards)

        btnCancel.setOnClickListener {
            dismiss()
        }

        btnOK.setOnClickListener {
            // Only the first checked entry in list order is used, even when several are checked.
            val vCardFile = File(vCards.first { vCard -> vCard.isChecked }.path)
            onChoseVCardFiles.onChoseVCards(vCardFile)
            dismiss()
        }
    }
}
