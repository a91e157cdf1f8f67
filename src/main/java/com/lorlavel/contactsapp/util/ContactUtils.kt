/*
 * Starts the phone, SMS, contact-detail and new-contact screens through system intents. call picks
 * the dialing path. On Android Q and above it sends the plain call intent. Below Q it checks SIM
 * readiness, and when two SIMs are ready it uses a saved default slot or asks the user through a
 * dialog that can save the choice. The other helpers catch and ignore exceptions, so a missing
 * handler leaves no trace; requestCall does not catch, so its exceptions reach the caller of both
 * requestCall and call.
 */
package com.lorlavel.contactsapp.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.telephony.SubscriptionManager
import android.telephony.TelephonyInfo
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.cysion.wedialog.WeDialog
import com.lorlavel.contactsapp.R
import com.lorlavel.contactsapp.common.Constant

object ContactUtils {
    fun call(activity: FragmentActivity, number: String) {
        // From Q on, no slot is chosen here and the plain call intent is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestCall(activity, number)
        } else {
            val telephonyInfo = TelephonyInfo.getInstance(activity)
            val isSIM1Ready = telephonyInfo.isSIM1Ready
            val isSIM2Ready = telephonyInfo.isSIM2Ready
            // On a dual-SIM device with only one ready SIM, the call goes out on that slot without
            // asking; when neither SIM is ready, only an alert is shown and no call is made.
            if (telephonyInfo.isDualSIM) {
                if (isSIM1Ready && isSIM2Ready) {
                    val prefs = Prefs.init(activity)
                    // A value of -1 marks that no slot is saved; any other stored value is used
                    // without asking again, so a saved Constant.SLOT_2 sends every later call to
                    // that slot.
                    if (prefs.defaultSIMSlot != -1) {
                        requestCallBySIM(activity, number, prefs.defaultSIMSlot)
                        return
                    }
                    // The dialog callback dials with the picked slot and stores it as the default
                    // only when the checkbox was ticked.
                    showDualSIMDialog(activity) { simId, useThis ->
                        requestCallBySIM(activity, number, simId)
                        if (useThis) prefs.defaultSIMSlot = simId
                    }
                } else if (isSIM1Ready) {
                    requestCallBySIM(activity, number, Constant.SLOT_1)
                } else if (isSIM2Ready) {
                    requestCallBySIM(activity, number, Constant.SLOT_2)
                } else
                    WeDialog.normal(activity).setMsg(activity.getString(R.string.not_registered_network))
                        .clickCancel {
                        }.show {
                        }
            } else {
                // A single-SIM device skips all slot handling.
                requestCall(activity, number)
            }
        }
    }

    internal fun requestCallBySIM(context: Context, number: String, slot: Int) {
        try {
            val callIntent = Intent(Intent.ACTION_CALL)
            callIntent.data = Uri.parse("tel:" + Uri.encode(number))
            // The slot is sent under two extra keys; which one, if any, is honored depends on the
            // app that handles the intent.
            callIntent.putExtra("com.android.phone.extra.slot", slot)
            callIntent.putExtra("simSlot", slot)
            context.startActivity(callIntent, null)
        } catch (ex: Exception) {
        }
    }

    fun requestCall(context: Context, number: String) {
        // Trimming drops leading and trailing characters at or below a space, and Uri.encode
        // escapes the rest so that symbols such as # stay inside the number instead of starting a
        // URI fragment.
        val url = "tel:" + Uri.encode(number.trim { it <= ' ' })
        val callIntent = Intent(Intent.ACTION_CALL)
        callIntent.data = Uri.parse(url)
        // There is no catch here, so a missing CALL_PHONE permission or a missing handler surfaces
        // as an exception in the caller.
        context.startActivity(callIntent)
    }

    private fun showDualSIMDialog(
        activity: FragmentActivity,
        onSelect: (simId: Int, useThis: Boolean) -> Unit
    ) {
        WeDialog.custom(activity).layout(
            R.layout.dual_sim_dialog
        ).show { dialogFragment, dialogView, _ ->
            val relSim1 = dialogView.findViewById<View>(R.id.rlSim1)
            val relSim2 = dialogView.findViewById<View>(R.id.rlSim2)
            val checkBox = dialogView.findViewById<CheckBox>(R.id.cbUseThis)
            relSim1.setOnClickListener {
                onSelect(Constant.SLOT_1, checkBox.isChecked)
                dialogFragment.dismiss()
            }
            relSim2.setOnClickListener {
                onSelect(Constant.SLOT_2, checkBox.isChecked)
                dialogFragment.dismiss()
            }
            val tvCarrierName1 = dialogView.findViewById<TextView>(R.id.tvCarrierName1)
            val tvCarrierName2 = dialogView.findViewById<TextView>(R.id.tvCarrierName2)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                val subscriptionManager = activity.getSystemService(
                    Context.TELEPHONY_SUBSCRIPTION_SERVICE
                ) as SubscriptionManager
                val subscriptions = subscriptionManager.activeSubscriptionInfoList
                // The carrier names are filled only when there are at least two active
                // subscriptions, taken in list order; otherwise the labels keep whatever text they
                // already had.
                if (subscriptions != null && subscriptions.size > 1) {
                    tvCarrierName1.text = subscriptions[0].carrierName.toString()
                    tvCarrierName2.text = subscriptions[1].carrierName.toString()
                }
            }
        }
    }

    fun message(context: Context, number: String?) {
        try {
            val intent = Intent(Intent.ACTION_SENDTO)
            // The NEW_TASK flag lets this start from a Context that is not an Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.data = Uri.parse("smsto:$number")
            context.startActivity(intent)
        } catch (ex: Exception) {
        }
    }

    fun detail(context: Context, contactId: String?) {
        try {
            val i = Intent(Intent.ACTION_VIEW)
            // The id is appended as a path segment of the Contacts content URI, so an id of 42
            // gives a URI ending in contacts/42.
            i.data = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId)
            context.startActivity(i)
        } catch (e: Exception) {
        }
    }

    fun createContact(context: Context) {
        try {
            val intent = Intent(Intent.ACTION_INSERT)
            // This first tries the raw-contact insert type and, if that throws, retries with the
            // contact type; a second failure is dropped silently.
            intent.type = ContactsContract.RawContacts.CONTENT_TYPE
            context.startActivity(intent)

        } catch (fail: Exception) {
            try {
                val intent = Intent(Intent.ACTION_INSERT)
                intent.type = ContactsContract.Contacts.CONTENT_TYPE
                context.startActivity(intent)

            } catch (f2: Exception) {

            }

        }

    }

    fun addNewContact(context: Context, phone: String?) {
        try {
            val intent = Intent(Intent.ACTION_INSERT)
            intent.type = ContactsContract.RawContacts.CONTENT_TYPE
            // Uses the same fallback as createContact, with the phone number prefilled in the
            // insert form.
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone)
            context.startActivity(intent)

        } catch (fail: Exception) {
            try {
                val intent = Intent(Intent.ACTION_INSERT)
                intent.type = ContactsContract.Contacts.CONTENT_TYPE
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone)
                context.startActivity(intent)

            } catch (f2: Exception) {
            }

        }

    }

}
