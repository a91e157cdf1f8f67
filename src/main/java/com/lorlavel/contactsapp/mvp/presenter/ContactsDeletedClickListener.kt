/*
 * Click listener object whose onClick does nothing.
 */
package com.lorlavel.contactsapp.mvp.presenter

import android.view.View

internal object ContactsDeletedClickListener : View.OnClickListener {
  override fun onClick(view: View?) {
  }
}
