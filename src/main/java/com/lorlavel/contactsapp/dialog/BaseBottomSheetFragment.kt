/*
 * Base for the app's bottom sheet dialogs: a subclass names only its layout through getLayoutRes,
 * and onCreateView inflates that layout as the sheet's content.
 */
package com.lorlavel.contactsapp.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Bottom sheet whose content is the layout named by getLayoutRes.
 */
abstract class BaseBottomSheetFragment : BottomSheetDialogFragment() {

    @LayoutRes
    abstract fun getLayoutRes(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The false leaves attaching to the fragment system, which adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutRes(), container, false)
    }
}
