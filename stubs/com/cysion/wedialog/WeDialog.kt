// Stand-in for the WeDialog dialog library (com.cysion.wedialog), which no registry here serves.
// Written from this app's calls only; no maker's code.
package com.cysion.wedialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

object WeDialog {
    fun normal(activity: FragmentActivity) = Normal(activity)

    fun custom(activity: FragmentActivity) = Custom(activity)

    /** A message with OK (runs the show block) and Cancel (runs the clickCancel block). */
    class Normal internal constructor(private val activity: FragmentActivity) {
        private var msg: String? = null
        private var onCancel: (() -> Unit)? = null

        fun setMsg(msg: String) = apply { this.msg = msg }

        fun clickCancel(block: () -> Unit) = apply { onCancel = block }

        fun show(onOk: () -> Unit) {
            AlertDialog.Builder(activity).setMessage(msg)
                .setPositiveButton(android.R.string.ok) { _, _ -> onOk() }
                .setNegativeButton(android.R.string.cancel) { _, _ -> onCancel?.invoke() }
                .show()
        }
    }

    /** The given layout in a dialog; the show block gets the dialog fragment, the layout's view and the dialog. */
    class Custom internal constructor(private val activity: FragmentActivity) {
        private var layoutRes = 0

        fun layout(layoutRes: Int) = apply { this.layoutRes = layoutRes }

        fun show(onShow: (DialogFragment, View, Dialog) -> Unit) {
            val fragment = LayoutDialogFragment()
            fragment.layoutRes = layoutRes
            fragment.onShow = onShow
            fragment.show(activity.supportFragmentManager, "WeDialog")
        }
    }

    class LayoutDialogFragment : DialogFragment() {
        internal var layoutRes = 0
        internal var onShow: ((DialogFragment, View, Dialog) -> Unit)? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Recreated by the system, the block is gone: close rather than show a dead layout.
            if (onShow == null) dismissAllowingStateLoss()
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            if (onShow == null) null else inflater.inflate(layoutRes, container, false)

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            onShow?.invoke(this, view, requireDialog())
        }
    }
}
