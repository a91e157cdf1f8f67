/*
 * Shows a list of app entries in a RecyclerView, each with a name and a cover image, and opens the
 * entry's store link when it is tapped. updateData replaces the whole backing list and redraws it,
 * onCreateViewHolder inflates one row layout, and onBindViewHolder fills that row from the list.
 */
package com.lorlavel.contactsapp.mvp.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorlavel.contactsapp.R
import com.lorlavel.contactsapp.mvp.model.AppInfo

class MoreAppAdapter(private val mContext: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val appList = ArrayList<AppInfo>()

    /**
     * The list is cleared before the new items are added, so it is replaced rather than appended
     * to; notifyDataSetChanged then rebinds every row.
     */
    fun updateData(list: List<AppInfo>) {
        appList.clear()
        appList.addAll(list)
        notifyDataSetChanged()
    }

    class MoreAppViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(context: Context, appInfo: AppInfo) {
            itemView.findViewById<TextView>(R.id.tvAppName).text = appInfo.name
            itemView.findViewById<ImageView>(R.id.ivAppCover).setImageResource(appInfo.drawableRes)
            // The listener captures this appInfo and is set again on every bind, so a recycled row
            // opens the link of the item last bound to it.
            itemView.setOnClickListener {
                val intent =
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(appInfo.googlePlayLink)
                    )
                context.startActivity(intent)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(mContext).inflate(R.layout.item_more_app, parent, false)
        return MoreAppViewHolder(view)
    }

    override fun getItemCount() = appList.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MoreAppViewHolder)
            // This reads adapterPosition rather than the position argument, and the type check
            // skips any other holder type.
            holder.bind(mContext, appList[holder.adapterPosition])
    }
}
