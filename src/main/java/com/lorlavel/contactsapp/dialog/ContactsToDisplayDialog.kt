/*
 * Lets the user choose which accounts' contacts to show and whether to include contacts with phone
 * numbers, without them, or both. The choice is saved through ConfigManager. Taps change the
 * isChecked flags of the caller's accountTypes list in place. The account rows come from a copy of
 * all but its last two entries, and those last two entries drive the two image checkboxes and
 * their count labels. An account toggle that leaves at least one account checked runs
 * notifyDataChanged, which recounts both filters and refreshes the labels and rows. OK saves
 * everything, notifies the caller and closes.
 */
package com.lorlavel.contactsapp.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import com.lorlavel.contactsapp.R
import com.lorlavel.contactsapp.common.Constant
import com.lorlavel.contactsapp.adapter.AccountTypeAdapter
import com.lorlavel.contactsapp.common.sharedpreferences.ConfigManager
import com.lorlavel.contactsapp.listener.OnItemClickListener
import com.lorlavel.contactsapp.mvp.model.Contact
import com.lorlavel.contactsapp.mvp.model.ContactType
import com.lorlavel.contactsapp.util.setImageAttrResource
import kotlinx.android.synthetic.main.dialog_contacts_to_display.*

// The last two entries of accountTypes are the "with phone numbers" and
// "with no phone number" filters; the rest are real accounts.
class ContactsToDisplayDialog(
    context: Context,
    private val phoneContacts: List<Contact>,
    private val accountTypes: List<ContactType>,
    onClickListener: View.OnClickListener
) :
    Dialog(context) {

    // This listener is built in init before the adapter, because the adapter needs it in its
    // constructor.
    private lateinit var onItemClickListener: OnItemClickListener
    private lateinit var adapter: AccountTypeAdapter

    init {
        setCancelable(false)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_contacts_to_display)

        onItemClickListener = object : OnItemClickListener {
            override fun onItemClick(position: Int) {
                if (position < 0) return

                // The adapter list is a prefix copy of accountTypes, so an adapter position is
                // also a valid index here.
                accountTypes[position].isChecked = !accountTypes[position].isChecked

                // Only real accounts are counted; the last two filter entries are skipped.
                var checkedAccountTypeCount = 0

                for (i in 0 until accountTypes.size - 2) {
                    if (accountTypes[i].isChecked) {
                        checkedAccountTypeCount++
                    }
                }

                // If the toggle would leave no account checked, it is reverted and the rows are
                // not refreshed. For example, with only account A checked, unchecking A gives a
                // count of 0, so A is set back to checked.
                if (checkedAccountTypeCount > 0) {
                    notifyDataChanged()
                } else {
                    accountTypes[position].isChecked = !accountTypes[position].isChecked
                }
            }
        }

        // accountTypes needs at least two entries, or subList throws. The adapter gets its own
        // ArrayList so that notifyDataChanged can clear and refill it.
        val accountTypesWithoutNoNumberAccountType = ArrayList<ContactType>()
        accountTypesWithoutNoNumberAccountType.addAll(accountTypes.subList(0, accountTypes.size - 2))
        adapter = AccountTypeAdapter(context, accountTypesWithoutNoNumberAccountType, onItemClickListener)
        rvListAccountType.adapter = adapter
        rvListAccountType.layoutManager = LinearLayoutManager(context)
        // With no real accounts, the divider above the filters is hidden.
        if (accountTypesWithoutNoNumberAccountType.size == 0) {
            divider.visibility = View.GONE
        }
        btnCancel.setOnClickListener {
            dismiss()
        }

        // If both filters would end up unchecked, the toggle is undone and the icon is left as it
        // was. For example, with only "with phone numbers" on, tapping it again leaves it on.
        cbWithPhoneNumbers.setOnClickListener {
            accountTypes[accountTypes.size - 2].isChecked =
                !accountTypes[accountTypes.size - 2].isChecked

            if (!accountTypes[accountTypes.size - 1].isChecked && !accountTypes[accountTypes.size - 2].isChecked) {
                accountTypes[accountTypes.size - 2].isChecked =
                    !accountTypes[accountTypes.size - 2].isChecked
            } else {
                checkBox(
                    cbWithPhoneNumbers,
                    accountTypes[accountTypes.size - 2].isChecked
                )
            }
        }

        // This mirrors the handler above for the "with no phone number" entry, so at least one
        // filter always stays on.
        cbWithNoPhoneNumber.setOnClickListener {
            accountTypes[accountTypes.size - 1].isChecked =
                !accountTypes[accountTypes.size - 1].isChecked

            if (!accountTypes[accountTypes.size - 1].isChecked && !accountTypes[accountTypes.size - 2].isChecked) {
                accountTypes[accountTypes.size - 1].isChecked =
                    !accountTypes[accountTypes.size - 1].isChecked
            } else {
                checkBox(
                    cbWithNoPhoneNumber,
                    accountTypes[accountTypes.size - 1].isChecked
                )
            }
        }
        // The icons start from the incoming flags.
        checkBox(cbWithPhoneNumbers, accountTypes[accountTypes.size - 2].isChecked)
        checkBox(cbWithNoPhoneNumber, accountTypes[accountTypes.size - 1].isChecked)

        // The initial labels use the counts already stored in the two filter entries. They are
        // recomputed only after an account toggle.
        tvCountWithNoPhoneNumber.text =
            String.format(
                context.getString(R.string.contacts_count),
                accountTypes[accountTypes.size - 1].count
            )
        tvCountWithPhoneNumbers.text =
            String.format(
                context.getString(R.string.contacts_count),
                accountTypes[accountTypes.size - 2].count
            )

        btnOK.setOnClickListener {
            // subList is a view over accountTypes, so it is copied into an ArrayList before being
            // stored.
            val newList = accountTypes.subList(0, accountTypes.size - 2)
            val configManager = ConfigManager(context)
            configManager.putContactTypeList(ArrayList(newList))

            configManager.putBoolean(
                Constant.KEY_CONTACTS_WITH_PHONE_NUMBERS,
                accountTypes[accountTypes.size - 2].isChecked
            )
            configManager.putBoolean(
                Constant.KEY_CONTACTS_WITH_NO_PHONE_NUMBER,
                accountTypes[accountTypes.size - 1].isChecked
            )

            // The caller is notified only after the account list and both flags are written.
            onClickListener.onClick(btnOK)
            dismiss()
        }
    }

    private fun notifyDataChanged() {
        // Builds "accountType-accountName" keys for the checked entries. For example, type "typeX"
        // with name "nameY" gives "typeX-nameY".
        val listOfAccountsToDisplay = accountTypes
            .filter { accountType -> accountType.isChecked }
            .map { accountType -> "${accountType.accountType}-${accountType.accountName}" }

        // Counts contacts with a null or empty number whose key belongs to a checked account.
        accountTypes[accountTypes.size - 1].count =
            phoneContacts.count { contact ->
                contact.number.isNullOrEmpty()
                        && listOfAccountsToDisplay
                    .contains("${contact.accountType}-${contact.accountName}")
            }

        // This is the complement of the count above, so the two counts together cover every
        // contact in the checked accounts.
        accountTypes[accountTypes.size - 2].count =
            phoneContacts.count { contact ->
                !contact.number.isNullOrEmpty()
                        && listOfAccountsToDisplay
                    .contains("${contact.accountType}-${contact.accountName}")
            }

        tvCountWithNoPhoneNumber.text =
            String.format(
                context.getString(R.string.contacts_count),
                accountTypes[accountTypes.size - 1].count
            )
        tvCountWithPhoneNumbers.text =
            String.format(
                context.getString(R.string.contacts_count),
                accountTypes[accountTypes.size - 2].count
            )

        val newList = accountTypes.subList(0, accountTypes.size - 2)
        // The adapter's own list is cleared and refilled so it keeps the same instance. The
        // entries are the same objects, so their flags are already current.
        val listContactType = adapter.contactTypes
        listContactType.clear()
        listContactType.addAll(newList)
        adapter.notifyDataSetChanged()
    }

    // Picks the checked or unchecked drawable from theme attributes.
    private fun checkBox(checkBox: ImageView, isChecked: Boolean) {
        if (isChecked) {
            checkBox.setImageAttrResource(R.attr.drawable_check_box_green)
        } else {
            checkBox.setImageAttrResource(R.attr.drawable_check_box_outline_blank_dark_grey)
        }
    }
}
