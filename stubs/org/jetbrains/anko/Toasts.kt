// Stand-in for Anko's toast helper (org.jetbrains.anko), which no registry here serves; no maker's code.
package org.jetbrains.anko

import android.content.Context
import android.widget.Toast

fun Context.toast(text: CharSequence): Toast = Toast.makeText(this, text, Toast.LENGTH_SHORT).apply { show() }
