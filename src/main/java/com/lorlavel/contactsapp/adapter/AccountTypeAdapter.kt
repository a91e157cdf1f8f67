/*
 * Shows a list of contact account types in a RecyclerView, with one row for each entry in
 * contactTypes. Each row shows the type label, the account name, a formatted count and a check-box
 * icon that follows isChecked. Row clicks go to the listener as an adapter position, and the
 * caller decides what a click does. Binding reads contactTypes each time, so changes show only
 * after the adapter is notified.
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
import com.lorlavel.contactsapp.listener.OnItemClickListener
import com.lorlavel.contactsapp.mvp.model.ContactType
import com.lorlavel.contactsapp.util.setImageAttrResource

class AccountTypeAdapter(
        private val context: Context,
        val contactTypes: MutableList<ContactType>,
        private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<AccountTypeAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountTypeAdapter.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_contact_type,
                parent, false)
        val viewHolder = ViewHolder(view)
        // Reads adapterPosition when the click happens, not at creation, so the index stays
        // correct after the holder is rebound to another row.
        view.setOnClickListener { onItemClickListener.onItemClick(viewHolder.adapterPosition) }
        return viewHolder
    }

    override fun onBindViewHolder(holder: AccountTypeAdapter.ViewHolder, position: Int) {
        val contactType = contactTypes[position]
        with(contactType) {
            holder.tvAccountType.text = getAccountType(context)
            holder.tvAccountName.text = accountName
            // The string resource is used as a format pattern and filled with count.
            holder.tvCount.text = context.getString(R.string.contacts_count).format(count)
            holder.ivCheckbox.setImageAttrResource(if (isChecked) R.attr.drawable_check_box_green else R.attr.drawable_check_box_outline_blank_dark_grey)
        }

        when {
            (position == contactTypes.size - 1) -> {
                // Only the last row hides its separator. Other rows set it visible again because a
                // recycled holder may still have GONE from an earlier last-row binding.
                holder.line.visibility = View.GONE
            }
            else -> holder.line.visibility = View.VISIBLE
        }
    }

    override fun getItemCount() = contactTypes.size

    /**
     * Looks up the child views once, when the holder is created, so binding does not repeat
     * findViewById.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvAccountType: TextView = itemView.findViewById(R.id.tvAccountType)
        val tvAccountName: TextView = itemView.findViewById(R.id.tvAccountName)
        val tvCount: TextView = itemView.findViewById(R.id.tvCount)
        val ivCheckbox: ImageView = itemView.findViewById(R.id.ivCheckbox)
        val line: View = itemView.findViewById(R.id.line)
    }
}
