/*
 * Helpers that turn a theme attribute into the resource id it points to, copy plain text to the
 * clipboard, check a runtime permission and run a block while swallowing its exceptions. Each
 * Context or ImageView extension has a plain top-level twin that takes the receiver as its first
 * argument and simply delegates to it.
 */
package com.lorlavel.contactsapp.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.TypedValue
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

fun ImageView.setImageAttrResource(attrRes: Int) {
    val typedValue = TypedValue()
    // The return value is ignored, so an attribute missing from the theme leaves resourceId at its
    // default of 0.
    context.theme.resolveAttribute(attrRes, typedValue, true)
    setImageResource(typedValue.resourceId)
}

@JvmName("setImageAttrResourceOf")
fun setImageAttrResource(imageView: ImageView, attrRes: Int) = imageView.setImageAttrResource(attrRes)

fun Context.resourceId(attrRes: Int): Int {
    val typedValue = TypedValue()
    theme.resolveAttribute(attrRes, typedValue, true)
    return typedValue.resourceId
}

@JvmName("resourceIdOf")
fun resourceId(context: Context, attrRes: Int): Int = context.resourceId(attrRes)

fun Context.copyToClipBoard(label: String, text: String) {
    // The service lookup can return null, and the safe call below then makes the copy a silent
    // no-op.
    val clipBoard = ContextCompat.getSystemService(this, ClipboardManager::class.java)
    val clipData = ClipData.newPlainText(label, text)
    clipBoard?.setPrimaryClip(clipData)
}

@JvmName("copyToClipBoardOf")
fun copyToClipBoard(context: Context, label: String, text: String) = context.copyToClipBoard(label, text)

/**
 * Below API 23 the check always returns true. From API 23 on, it returns true only for
 * PERMISSION_GRANTED, because both rationale branches also yield false.
 */
fun AppCompatActivity.checkPermission(permission: String): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        when (ContextCompat.checkSelfPermission(this, permission)) {
            PackageManager.PERMISSION_GRANTED ->
                true

            PackageManager.PERMISSION_DENIED -> {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        permission
                    )
                ) {
                    // reconsider allow required permissions
                    false
                } else {
                    // deny permission permanently
                    false
                }
            }

            else ->
                false
        }
    } else
        true
}

/**
 * Only java.lang.Exception is caught, so Errors still propagate. Being inline, the block may
 * return from the enclosing function.
 */
inline fun tryIgnore(func: () -> Unit) {
    try {
        func.invoke()
    } catch (ignore: java.lang.Exception) {
    }
}
