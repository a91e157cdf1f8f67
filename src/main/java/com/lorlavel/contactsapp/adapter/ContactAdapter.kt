/*
 * Backs a RecyclerView list of contacts in which tapping a row opens or closes an expandable panel
 * with call, message and details actions. The adapter keeps the open row in two places: the
 * isExpanded flag on each Contact and the index in expandedPosition. The click handlers in the
 * holder change both together, and bind restores the panel from the flag when a row is redrawn.
 * Select, filter and search settings are plain fields that are read only while rows bind. For fast
 * scrolling, getSections builds the section list and the position table that getPositionForSection
 * then reads, so getSections must run first.
 */
package com.lorlavel.contactsapp.adapter

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SectionIndexer
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lorlavel.contactsapp.R
import com.lorlavel.contactsapp.listener.OnItemClickListener
import com.lorlavel.contactsapp.listener.OnItemLongClickListener
import com.lorlavel.contactsapp.mvp.model.Contact
import com.lorlavel.contactsapp.mvp.view.ContactsActivity
import com.lorlavel.contactsapp.mvp.view.OnActionCallListener
import com.lorlavel.contactsapp.util.ContactUtils
import com.lorlavel.contactsapp.util.setImageAttrResource
import com.lorlavel.contactsapp.widget.expandablelayout.ExpandableLayout

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Locale

/**
 * The setters below only store a value and never notify, so a change to a mode or to the search
 * text shows only after the caller refreshes the list; contactList is read by index throughout, so
 * positions from the view must still match it.
 */
class ContactAdapter(
    private val context: ContactsActivity,
    private val contactList: List<Contact>,
    private val onItemClickListener: OnItemClickListener,
    private val onItemLongClickListener: OnItemLongClickListener,
    private val onActionCallListener: OnActionCallListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), SectionIndexer {
    /**
     * When set, bind hides group headers and separators whatever the contact data says.
     */
    private var isFilterMode = false
    /**
     * When set, a tap is passed to onItemClickListener instead of opening the row, and each row
     * shows a checkbox.
     */
    private var isSelectMode = false
    private var searchText: String = ""

    /**
     * Index of the row last opened by a tap, or NO_POSITION when no row is open.
     */
    private var expandedPosition = RecyclerView.NO_POSITION

    fun setFilterMode(filterMode: Boolean) {
        isFilterMode = filterMode
    }

    fun setSelectMode(selectMode: Boolean) {
        isSelectMode = selectMode
    }
    fun isSelectedMode() = isSelectMode

    fun setSearchText(text: String) {
        searchText = text
    }

    /**
     * The index is checked against the current size because the list may have shrunk since the row
     * was opened, e.g. expandedPosition 5 with 3 contacts leaves every flag alone. isUpdate
     * rebinds that row so its panel collapses on screen; the index is cleared in either case.
     */
    fun resetExpandedPosition(isUpdate: Boolean) {
        if (expandedPosition != RecyclerView.NO_POSITION && expandedPosition < contactList.size) {
            contactList[expandedPosition].isExpanded = false
            if (isUpdate) {
                this.notifyItemChanged(expandedPosition)
            }
        }
        expandedPosition = RecyclerView.NO_POSITION
    }

    class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvGroupName: TextView = itemView.findViewById(R.id.tvGroupName)
        val tvContactName: TextView = itemView.findViewById(R.id.tvContactName)
        val tvPhoneNumber: TextView = itemView.findViewById(R.id.tvPhoneNumber)
        val tvMoreInfo: TextView = itemView.findViewById(R.id.tvMoreInfo)
        val ivContactAvatar: CircleImageView = itemView.findViewById(R.id.ivContactAvatar)
        val btnCall: LinearLayout = itemView.findViewById(R.id.btnCall)
        val btnMessage: LinearLayout = itemView.findViewById(R.id.btnMessage)
        val btnDetails: LinearLayout = itemView.findViewById(R.id.btnDetails)
        val ivSelectContact: ImageView = itemView.findViewById(R.id.ivSelectContact)
        val lineHorizontal: View = itemView.findViewById(R.id.lineHorizontal)
        val rlContactRow: RelativeLayout = itemView.findViewById(R.id.rlContactRow)
        val rlContactInfo: RelativeLayout = itemView.findViewById(R.id.rlContactInfo)
        val expandableLayout: ExpandableLayout = itemView.findViewById(R.id.expandable_layout)

        /**
         * Runs once per holder. The handlers read adapterPosition when they fire, because a
         * recycled holder shows different contacts over time.
         */
        fun onCreate(adapter: ContactAdapter) {
            rlContactInfo.setOnClickListener {
                if (adapter.isSelectMode) {
                    adapter.onItemClickListener.onItemClick(adapterPosition)
                } else {
                    try {
                        // toggle this row and collapse the previously expanded one
                        val currentModel = adapter.contactList[adapterPosition]
                        // The collapse path also calls resetExpandedPosition(true), which clears
                        // this row's flag again and rebinds it.
                        if (expandableLayout.isExpanded) {
                            expandableLayout.collapse(true)
                            currentModel.isExpanded = false
                            adapter.resetExpandedPosition(true)
                        } else {
                            expandableLayout.expand(true)
                            currentModel.isExpanded = true
                            // Before this row is remembered, the row that was open loses its flag
                            // and is rebound, so it closes. Example: with row 2 open, a tap on row
                            // 7 sets row 2's flag to false, notifies row 2, then sets
                            // expandedPosition to 7.
                            if (adapter.expandedPosition != RecyclerView.NO_POSITION) {
                                adapter.contactList[adapter.expandedPosition].isExpanded = false
                                adapter.notifyItemChanged(adapter.expandedPosition)
                            }
                            adapter.expandedPosition = adapterPosition

                            // Opening a row also clears this flag on the hosting activity.
                            adapter.context.needToCheckContactsHasChanged = false
                        }
                    } catch (e: Exception) {
                    }
                }
            }

            rlContactInfo.setOnLongClickListener {
                // Like the taps below, a press between a refresh and the next layout has no
                // position and does nothing.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnLongClickListener true
                // A long press first closes this row's panel and clears the stored index without
                // rebinding, then hands the position to the long-click listener.
                if (expandableLayout.isExpanded) {
                    expandableLayout.collapse(true)
                    adapter.resetExpandedPosition(false)
                    adapter.contactList[adapterPosition].isExpanded = false
                }
                // Covers a different row being open; its flag is cleared and it is not rebound.
                if (adapter.expandedPosition >= 0)
                    adapter.resetExpandedPosition(false)

                adapter.onItemLongClickListener.onItemLongClick(adapterPosition)
                true
            }
            btnCall.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                // The call action is skipped when the contact has no number (null or empty) or no
                // call listener was given.
                adapter.contactList[adapterPosition].number?.takeIf { it.isNotEmpty() }?.let {
                    adapter.onActionCallListener?.onActionCall(it)
                }
            }
            // Unlike the call button, the number is passed on as stored, even when it is null or
            // empty.
            btnMessage.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val contact = adapter.contactList[adapterPosition]
                ContactUtils.message(adapter.context, contact.number)
            }
            btnDetails.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val contact = adapter.contactList[adapterPosition]
                ContactUtils.detail(adapter.context, contact.id)
            }
        }

        /**
         * Sets every view from the contact and the adapter flags, and each branch sets both
         * outcomes, so a recycled holder keeps nothing from its previous contact.
         */
        fun bind(adapter: ContactAdapter, position: Int) {
            val contact = adapter.contactList[position]

            tvGroupName.text = contact.groupName
            tvPhoneNumber.text = contact.number
            // The match is case-insensitive and made on the name itself, so the span, the length of
            // the search text, stays inside the name.
            if (adapter.searchText.isNotEmpty()) {
                // Example: name "Anna Bell" and search "bel" give index 5 and end 8, so "Bel"
                // turns blue.
                val indexWord = contact.name?.indexOf(adapter.searchText, ignoreCase = true)
                if (indexWord != null && indexWord >= 0) {
                    val endIdx = indexWord + adapter.searchText.length
                    val str = SpannableString(contact.name)
                    str.setSpan(
                        ForegroundColorSpan(Color.BLUE),
                        indexWord,
                        endIdx,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    tvContactName.text = str
                } else {
                    tvContactName.text = contact.name
                }
            } else {
                tvContactName.text = contact.name
            }
            // The group header shows only for a non-blank group name.
            if (contact.groupName.isNullOrBlank()) {
                tvGroupName.visibility = View.GONE
            } else {
                tvGroupName.visibility = View.VISIBLE
                tvGroupName.text = contact.groupName
            }

            // A separator line follows the last contact of a group, as marked by isEndGroup.
            if (contact.isEndGroup) {
                lineHorizontal.visibility = View.VISIBLE
            } else {
                lineHorizontal.visibility = View.GONE
            }

            // The panel is restored from the model flag, so an open row stays open after scrolling
            // or notifyItemChanged.
            if (contact.isExpanded) {
                expandableLayout.expand()
            } else {
                expandableLayout.collapse()
            }

            // Without a bitmap the avatar falls back to the drawable named by the theme attribute.
            val contactBitmap = contact.getBitmap(adapter.context)
            if (contactBitmap == null) {
                ivContactAvatar.setImageAttrResource(R.attr.drawable_contact)
            } else {
                ivContactAvatar.setImageBitmap(contactBitmap)
            }

            // Maps the account type to a label resource; 0 stands for no label.
            val resId = when (contact.accountType) {
                "com.google" -> R.string.google
                "vnd.sec.contact.sim" -> R.string.sim
                "vnd.sec.contact.sim2" -> R.string.sim2
                "vnd.sec.contact.phone" -> R.string.mobile
                "asus.local.phone" -> R.string.mobile
                "com.android.nttdocomo" -> R.string.phone
                "USIM Account" -> {
                    // A USIM account is told apart by account name: "USIM0" is the first SIM, any
                    // other name the second.
                    if (contact.accountName == "USIM0") {
                        R.string.sim
                    } else {
                        R.string.sim2
                    }
                }
                "asus.local.simcard2" -> R.string.sim2
                "asus.local.simcard" -> R.string.sim
                "Local Phone Account" -> R.string.mobile
                else -> {
                    // Unknown types are matched by substring on the lowercased type, in the order
                    // sim, phone, device; e.g. "my.sim.account" gets the SIM label, and a type
                    // with none of these words gets 0.
                    if (contact.accountType!!.toLowerCase().contains("sim")) {
                        R.string.sim
                    }
                    else if (contact.accountType!!.toLowerCase().contains("phone")) {
                        R.string.mobile
                    }
                    else if (contact.accountType!!.toLowerCase().contains("device")) {
                        R.string.mobile
                    }
                    else {
                        0
                    }
                }
            }
            // Shows "label: number", or an empty line when no label was found.
            tvMoreInfo.text = if (resId != 0) {
                "${adapter.context.getString(resId)}: ${contact.number}"
            } else {
                ""
            }

            // Adds bottom spacing to the last row only. Other rows reset it, so a recycled holder
            // does not keep it.
            val params = rlContactRow.layoutParams as LinearLayout.LayoutParams
            params.bottomMargin = if (adapter.contactList.size > 0 && position == adapter.contactList.size - 1) {
                adapter.context.resources.getDimensionPixelOffset(R.dimen._12sdp)
            } else {
                0
            }
            rlContactRow.layoutParams = params

            // This runs after the header and separator logic so that filter mode overrides it.
            if (adapter.isFilterMode) {
                tvGroupName.visibility = View.GONE
                lineHorizontal.visibility = View.GONE
            }
            // Khi sổ danh bạ ở chế độ lựa chọn nhiều danh bạ.
            if (adapter.isSelectMode) {
                // The checkbox image reflects contact.isSelected and comes from theme attributes.
                ivSelectContact.visibility = View.VISIBLE
                if (contact.isSelected) {
                    ivSelectContact.setImageAttrResource(R.attr.drawable_check_box_green)
                } else {
                    ivSelectContact.setImageAttrResource(R.attr.drawable_check_box_outline_blank_dark_grey)
                }
            } else {
                ivSelectContact.visibility = View.GONE
            }
        }
    }

    /**
     * Entry i holds the list position of the first contact in section i; getSections rebuilds it
     * on every call.
     */
    private val mSectionPositions: ArrayList<Int> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false)
        return ContactViewHolder(v).apply {
            onCreate(this@ContactAdapter)
        }
    }

    /**
     * Only ContactViewHolder instances are bound; any other holder is left as it is.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ContactViewHolder) {
            holder.bind(this@ContactAdapter, position)
        }
    }

    override fun getItemCount(): Int = contactList.size

    /**
     * Walks the list in order and takes the first letter of each name, uppercased in the default
     * locale. A new section is added only the first time a letter is seen. Example: names "adam",
     * "Alex", "Bob" give sections A and B with positions 0 and 2. Null or empty names are skipped.
     */
    override fun getSections(): Array<String> {
        val sections = ArrayList<String>()
        mSectionPositions.clear()
        var i = 0
        val size = contactList.size
        while (i < size) {
            val name = contactList[i].name
            if (name != null && name.isNotEmpty()) {
                val section =
                    name.substring(startIndex = 0, endIndex = 1).toUpperCase(Locale.getDefault())
                if (!sections.contains(section)) {
                    sections.add(section)
                    mSectionPositions.add(i)
                }
            }
            i++
        }
        return sections.toTypedArray()
    }

    /**
     * Reads the table filled by the last getSections call, so sectionIndex must be below the
     * number of sections it returned.
     */
    override fun getPositionForSection(sectionIndex: Int): Int {
        return mSectionPositions[sectionIndex]
    }

    /**
     * Every position is reported as section 0.
     */
    override fun getSectionForPosition(position: Int) = 0
}
