/*
 * Builds and shows the app's modal dialogs from an activity: two alert variants, a text-input
 * dialog that refuses blank input, and a theme picker whose choices depend on premium status. Each
 * method puts a layout into a bare Dialog or uses an AlertDialog builder, fills in or hides views
 * according to nullable arguments, wires buttons that run the caller's callback and then dismiss,
 * and finally calls show. Window features are requested before setContentView, because Android
 * rejects requestFeature once content has been added. Premium status and the current theme index
 * are read from ConfigManager at the time the dialog is built.
 */
package com.lorlavel.contactsapp.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.SpannableString
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.lorlavel.contactsapp.R
import com.lorlavel.contactsapp.common.sharedpreferences.ConfigManager
import com.lorlavel.contactsapp.mvp.view.PremiumFragment
import com.lorlavel.contactsapp.util.KeyboardUtils
import com.lorlavel.contactsapp.widget.ClearableEditText

object DialogUtils {
    fun showAlertDialog(activity: AppCompatActivity, title: String?, message: String?,
                        positiveButton: String?, negativeButton: String?,
                        onClickListener: View.OnClickListener?,
                        onCancelListener: View.OnClickListener?) {
        // A finishing activity gets no dialog at all, so no window is attached to an activity that
        // is going away.
        if (activity.isFinishing) return
        val dialog = Dialog(activity)
        // This must come before setContentView below, because requestFeature throws once content
        // has been added.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        dialog.setContentView(R.layout.alert_dialog_layout)
        // Back presses and outside taps are ignored, so only the two buttons close this dialog.
        dialog.setCancelable(false)
        val tvTitle = dialog.findViewById<TextView>(R.id.tvTitle)
        val tvMessage = dialog.findViewById<TextView>(R.id.tvMessage)
        // A null title or message hides its view so no empty gap is left; an empty string still
        // shows an empty view.
        if (title == null) {
            tvTitle.visibility = View.GONE
        } else {
            tvTitle.text = title
        }
        if (message == null) {
            tvMessage.visibility = View.GONE
        } else {
            tvMessage.text = message
        }
        // This runs after setContentView so that the dialog spans the full width and its height
        // fits the content.
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val btnOk = dialog.findViewById<TextView>(R.id.btnOk)
        val btnCancel = dialog.findViewById<TextView>(R.id.btnCancel)
        // A null positiveButton keeps whatever text the layout gives the OK button.
        positiveButton?.let { btnOk.text = it }
        // The elvis branch runs only when negativeButton is null, because the let returns Unit
        // otherwise; for example, null hides Cancel, while "No" sets its text.
        negativeButton?.let { btnCancel.text = it } ?: kotlin.run {
            btnCancel.visibility = View.GONE
        }
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // The caller's listener receives the button view before the dialog is dismissed; a null
        // listener still dismisses.
        btnOk.setOnClickListener {
            onClickListener?.onClick(btnOk)
            dialog.dismiss()
        }

        btnCancel.setOnClickListener {
            onCancelListener?.onClick(btnCancel)
            dialog.dismiss()
        }

        dialog.show()
    }


    /**
     * This works like the plain-text overload, except that the message is spannable and non-null,
     * so the message view is never hidden.
     */
    fun showAlertDialog(activity: AppCompatActivity, title: String?, message: SpannableString,
                        positiveButton: String?, negativeButton: String?,
                        onClickListener: View.OnClickListener?,
                        onCancelListener: View.OnClickListener?) {
        if (activity.isFinishing) return
        val dialog = Dialog(activity)
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        dialog.setContentView(R.layout.alert_dialog_layout)
        dialog.setCancelable(false)
        val tvTitle = dialog.findViewById<TextView>(R.id.tvTitle)
        val tvMessage = dialog.findViewById<TextView>(R.id.tvMessage)
        if (title == null) {
            tvTitle.visibility = View.GONE
        } else {
            tvTitle.text = title
        }
        tvMessage.text = message
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val btnOk = dialog.findViewById<TextView>(R.id.btnOk)
        val btnCancel = dialog.findViewById<TextView>(R.id.btnCancel)
        positiveButton?.let { btnOk.text = it }
        negativeButton?.let { btnCancel.text = it } ?: kotlin.run {
            btnCancel.visibility = View.GONE
        }
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        btnOk.setOnClickListener {
            onClickListener?.onClick(btnOk)
            dialog.dismiss()
        }

        btnCancel.setOnClickListener {
            onCancelListener?.onClick(btnCancel)
            dialog.dismiss()
        }

        dialog.show()
    }

    fun showConfirmEditTextDialog(context: AppCompatActivity,
                                  editText: ClearableEditText,
                                  title: String?,
                                  @DrawableRes icon: Int,
                                  message: String,
                                  positiveButtonText: String,
                                  negativeButtonText: String,
                                  onClickListener: OnClickEditTextDialog) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        // Zero stands for no icon, because zero is never a valid resource id.
        if (icon != 0) {
            builder.setIcon(icon)
        }
        builder.setMessage(message)
        builder.setCancelable(false)
        val container = LinearLayout(context)
        // These padding values are raw pixels, not dp.
        container.setPadding(20, 0, 20, 0)
        // The edit text comes from the caller and must not already have a parent, because addView
        // below throws if it does.
        editText.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        // All existing text is selected so that typing replaces it.
        editText.selectAll()
        // A touch clears any earlier error, and returning false lets normal cursor and focus
        // handling go on.
        editText.setOnTouchListener { _, _ ->
            editText.error = null
            false
        }
        container.addView(editText)
        builder.setView(container)
        // A null listener here only creates the button; its real handler is installed once the
        // dialog is shown.
        builder.setPositiveButton(positiveButtonText, null)
        builder.setNegativeButton(negativeButtonText) { _: DialogInterface?,
                                                        _: Int -> }
        val dialog = builder.create()
        // The positive button is wired here so that an empty input keeps the dialog open
        dialog.setOnShowListener { _ ->
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // Input that is only whitespace is rejected by isBlank, and accepted text is passed on
            // trimmed; for example, "  notes " becomes "notes". If the text is null, nothing
            // happens.
            button.setOnClickListener { _ ->
                editText.text?.let { editable ->
                    if (editable.isBlank()) {
                        editText.error = context.getString(R.string.enter_file_name)
                    } else {
                        onClickListener.onClick(editable.trim().toString())
                        dialog.dismiss()
                        // The keyboard is hidden after the dialog is dismissed, using the same
                        // edit text as its anchor.
                        KeyboardUtils.hideSoftKeyboard(context, editText)
                    }
                }
            }
        }
        dialog.show()
    }

    fun showSelectThemeDialog(activity: AppCompatActivity, onItemClickListener: (Int) -> Unit) {
        if (activity.isFinishing) return
        val dialog = Dialog(activity)
        // The premium flag is captured once, and the click handlers below use this snapshot.
        val isPremiumEnabled = ConfigManager(activity).isPremium
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        dialog.setContentView(R.layout.select_theme_dialog_layout)
        // Unlike the alerts, this picker closes on back press or on an outside tap.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // Array position is the theme index, so ivTheme1 through ivTheme9 map to 0 through 8, both
        // for the comparison with themeIndex and for the callback.
        val ivThemes = arrayOf<ImageView>(
            dialog.findViewById(R.id.ivTheme1),
            dialog.findViewById(R.id.ivTheme2),
            dialog.findViewById(R.id.ivTheme3),
            dialog.findViewById(R.id.ivTheme4),
            dialog.findViewById(R.id.ivTheme5),
            dialog.findViewById(R.id.ivTheme6),
            dialog.findViewById(R.id.ivTheme7),
            dialog.findViewById(R.id.ivTheme8),
            dialog.findViewById(R.id.ivTheme9)
        )

        // Each view builds a new ConfigManager to read themeIndex, and only the image at that
        // index gets the check mark.
        ivThemes.forEachIndexed { index, imageView ->
            if (index == ConfigManager(dialog.context).themeIndex) {
                imageView.setImageResource(R.drawable.ic_done_white_24dp)
            }
            // Only premium users can switch themes
            imageView.setOnClickListener {
                if (isPremiumEnabled) {
                    // Every image is reset: the tapped one gets the check mark and the others are
                    // cleared with resource 0. For non-premium users a tap does nothing and the
                    // dialog stays open.
                    ivThemes.forEach { iv ->
                        iv.setImageResource(if (it.id == iv.id) R.drawable.ic_done_white_24dp else 0)
                    }
                    onItemClickListener(index)
                    dialog.dismiss()
                }
            }
        }

        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
        val btnOk = dialog.findViewById<Button>(R.id.btnOk)

        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        btnOk.setOnClickListener {
            // The OK button opens the premium upgrade sheet instead of applying a theme.
            PremiumFragment.newInstance().show(activity.supportFragmentManager, "PremiumFragment")
            dialog.dismiss()
        }

        // Text set here overrides whatever the layout gives the OK button.
        btnOk.setText(R.string.title_upgrade_to_premium)

        // Premium status is read again here rather than from the snapshot. INVISIBLE keeps the
        // label's space, while GONE removes the bottom buttons entirely.
        if (ConfigManager(activity).isPremium) {
            dialog.findViewById<View>(R.id.tvPremium).visibility = View.INVISIBLE
            dialog.findViewById<View>(R.id.bottomButton).visibility = View.GONE
        } else {
            dialog.findViewById<View>(R.id.tvPremium).visibility = View.VISIBLE
            dialog.findViewById<View>(R.id.bottomButton).visibility = View.VISIBLE
        }
        dialog.show()
    }

}
