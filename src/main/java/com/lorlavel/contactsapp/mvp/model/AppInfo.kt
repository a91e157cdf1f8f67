/*
 * Holds an app's display name, drawable resource and store link.
 */
package com.lorlavel.contactsapp.mvp.model

class AppInfo(val name: String,
              val drawableRes: Int,
              val googlePlayLink: String)
