/*
 * Lists VCardInfo items as single-choice rows. The click listener set in onCreateViewHolder writes
 * the isChecked flags in the shared vCards list and then redraws all rows. onBindViewHolder only
 * reads those flags to pick the checked or unchecked radio icon, so the selection lives in the
 * model objects rather than in the views.
 */
package com.lorlavel.contactsapp.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lorlavel.contactsapp.R
import com.lorlavel.contactsapp.mvp.model.VCardInfo
import com.lorlavel.contactsapp.util.DateTimeUtils
import com.lorlavel.contactsapp.util.setImageAttrResource

class VCardInfoAdapter(val context: Context, var vCards: List<VCardInfo>) :
    RecyclerView.Adapter<VCardInfoAdapter.VCardInfoViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): VCardInfoAdapter.VCardInfoViewHolder {
        val rootView = LayoutInflater.from(context).inflate(R.layout.item_vcard_info, parent, false)
        val dirViewHolder = VCardInfoViewHolder(rootView)

        rootView.setOnClickListener {
            // Position is read at click time because the holder is reused for other rows after
            // binding. A tap between a refresh and the next layout has no position and does nothing.
            val adapterPosition = dirViewHolder.adapterPosition
            if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            // Tapping an unchecked row clears every flag and checks only that row. Tapping a row
            // that is already checked changes nothing, so a tap never deselects.
            if (!vCards[adapterPosition].isChecked) {
                for (vCard in vCards) {
                    vCard.isChecked = false
                }
                vCards[adapterPosition].isChecked = true
            }
            // Redraws every row, because clearing the flags may have changed any other row's icon,
            // not just the tapped one.
            notifyDataSetChanged()
        }
        return dirViewHolder
    }

    override fun onBindViewHolder(holder: VCardInfoAdapter.VCardInfoViewHolder, position: Int) {
        val vCard = vCards[position]
        holder.ivCheckBox.setImageAttrResource(
            if (vCard.isChecked) R.attr.drawable_radio_button_checked_green_24dp else R.attr.drawable_radio_button_unchecked_green_24dp
        )
        // Shows only the folder, which is everything before the last slash, so a path of
        // /storage/vcf/backup.vcf displays as /storage/vcf.
        holder.tvPath.text =
            vCard.path.substring(0, vCard.path.lastIndexOf("/"))
        holder.tvName.text = vCard.name
        holder.tvCreateDate.text = "(" + DateTimeUtils.formatDate(vCard.lastModified) + ")"
    }

    override fun getItemCount(): Int {
        return vCards.size
    }

    class VCardInfoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val ivCheckBox: ImageView = itemView.findViewById(R.id.ivCheckbox)
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val tvPath: TextView = itemView.findViewById(R.id.tvPath)
        val tvCreateDate: TextView = itemView.findViewById(R.id.tvCreateDate)
    }

}
