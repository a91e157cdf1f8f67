/*
 * A bottom-sheet dialog where the user builds a phone number on an on-screen numpad and then
 * calls, messages, copies or saves it as a contact. Numpad presses arrive through onNumpadClick
 * and are appended to the edtNumber field. Every button tap goes through the single onClick
 * dispatcher, which picks the action by view id and reads the field text. The call listener is set
 * only by newInstance and cleared in onDetach. initView must run after the view exists, because
 * every lookup goes through requireView.
 */
package com.lorlavel.contactsapp.dialog.keypad

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout

import com.lorlavel.contactsapp.R
import com.lorlavel.contactsapp.dialog.BaseBottomSheetFragment
import com.lorlavel.contactsapp.mvp.view.OnActionCallListener
import com.lorlavel.contactsapp.util.ContactUtils
import com.lorlavel.contactsapp.util.copyToClipBoard

import org.jetbrains.anko.toast

class BottomKeypadFragment: BaseBottomSheetFragment(), MaterialNumberpad.OnNumpadClickListener, View.OnClickListener {

    /**
     * Stays null unless the fragment was built by newInstance, and becomes null again after
     * onDetach; the call button then only dismisses the sheet.
     */
    private var onActionCallListener: OnActionCallListener? = null
    companion object {
        @JvmStatic
        fun newInstance(onActionCallListener: OnActionCallListener): BottomKeypadFragment {
            val fragment = BottomKeypadFragment()
            fragment.onActionCallListener = onActionCallListener
            return fragment
        }
    }
    override fun getLayoutRes(): Int {
        return R.layout.fragment_keypad
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs in onCreate so the theme is set before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogTheme)
    }

    /**
     * Codes 0 to 9 append that digit, 10 appends "*" and 11 appends "#"; any other code is
     * ignored. append always adds at the end of the text, whatever the cursor position.
     */
    override fun onNumpadClick(action: Int) {
        when (action) {
            in 0..9-> requireView().findViewById<EditText>(R.id.edtNumber).append(action.toString())
            10 -> requireView().findViewById<EditText>(R.id.edtNumber).append("*")
            11 -> requireView().findViewById<EditText>(R.id.edtNumber).append("#")
        }
    }

    override fun onClick(v: View) {
        when(v.id){
            R.id.btnAddContact -> {
                context?.let {
                    // The text is trimmed but not checked for emptiness before it is handed to
                    // addNewContact.
                    val inputNumber = requireView().findViewById<EditText>(R.id.edtNumber).text.toString().trim()
                    ContactUtils.addNewContact(it,inputNumber)
                }
            }
            R.id.button_action_call -> {
                // There is no emptiness check here, unlike message and copy: the listener receives
                // the trimmed text even when it is "", and the sheet closes afterwards.
                val inputNumber = requireView().findViewById<EditText>(R.id.edtNumber).text.toString().trim()
                onActionCallListener?.onActionCall(inputNumber)
                dismiss()
            }
            R.id.button_action_message -> {
                val inputNumber = requireView().findViewById<EditText>(R.id.edtNumber).text.toString().trim()
                if (inputNumber.isNotEmpty()) {
                    context?.let {
                        ContactUtils.message(it,inputNumber)
                    }
                }
            }
            R.id.button_action_copy -> {
                val inputNumber = requireView().findViewById<EditText>(R.id.edtNumber).text.toString().trim()
                if (inputNumber.isNotEmpty()) {
                    context?.let{
                        copyToClipBoard(it, getString(R.string.phone_number), inputNumber)
                    }
                    // The toast appears only when the text was non-empty, after the copy has been
                    // attempted.
                    context?.toast(getString(R.string.copy_to_clip_board))
                }
            }
            R.id.btnDelete -> {
                // This text is not trimmed, so the selection indices line up with the string that
                // trimText cuts.
                val contactNumber = requireView().findViewById<EditText>(R.id.edtNumber).text.toString()
                val selectionStart = requireView().findViewById<EditText>(R.id.edtNumber).selectionStart
                val selectionEnd = requireView().findViewById<EditText>(R.id.edtNumber).selectionEnd

                // If no selection, delete the character before the cursor
                if (selectionStart == selectionEnd) {
                    // A cursor at 0 has nothing before it. For text "123" with the cursor at 2,
                    // trimText(…, 1, 2) leaves "13" with the cursor at 1.
                    if (selectionStart != 0) {
                        trimText(contactNumber, selectionStart-1, selectionEnd)
                    }
                } else {
                    // If there's a selection, delete the selected characters
                    trimText(contactNumber, selectionStart, selectionEnd)
                }
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        onActionCallListener = null
    }

    /**
     * Removes the characters in [selectionStart, selectionEnd) by joining the prefix and the
     * suffix. The later setSelection(selectionStart) stays in range because the prefix has exactly
     * that length.
     */
    private fun trimText(contactNumber: String, selectionStart: Int, selectionEnd: Int) {
        val newNumber = StringBuilder().apply {
            append(contactNumber.substring(0, selectionStart))
            append(contactNumber.substring(selectionEnd, contactNumber.length))
        }.toString()

        // Update the EditText's text and place the cursor at the deletion point
        requireView().findViewById<EditText>(R.id.edtNumber).setText(newNumber)
        requireView().findViewById<EditText>(R.id.edtNumber).setSelection(selectionStart)
    }

    private fun initView(){
        requireView().findViewById<MaterialNumberpad>(R.id.numPad).setOnNumpadClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.button_action_message).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.button_action_copy).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.button_action_call).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.btnDelete).setOnClickListener(this)
        // A long press clears the whole field. Returning true consumes the press, so the normal
        // click that deletes one character does not also fire.
        requireView().findViewById<ImageButton>(R.id.btnDelete).setOnLongClickListener {
            requireView().findViewById<EditText>(R.id.edtNumber).setText("")
            true
        }
        requireView().findViewById<ImageButton>(R.id.btnAddContact).setOnClickListener(this)

        // On API 21+ the system keyboard is kept from opening on focus, because the numpad
        // supplies the input.
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP) {
            requireView().findViewById<EditText>(R.id.edtNumber).showSoftInputOnFocus = false
        }
        else {
            requireView().findViewById<EditText>(R.id.edtNumber).setTextIsSelectable(true)
        }

        // Fires after every change, including numpad appends, trimText and the long-press clear.
        // The add and delete buttons are hidden while the field is empty and shown otherwise.
        requireView().findViewById<EditText>(R.id.edtNumber).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.isEmpty()) {
                    requireView().findViewById<ImageButton>(R.id.btnAddContact).visibility = View.INVISIBLE
                    requireView().findViewById<ImageButton>(R.id.btnDelete).visibility = View.INVISIBLE
                } else {
                    requireView().findViewById<ImageButton>(R.id.btnAddContact).visibility = View.VISIBLE
                    requireView().findViewById<ImageButton>(R.id.btnDelete).visibility = View.VISIBLE
                }
            }
        })
    }
}
