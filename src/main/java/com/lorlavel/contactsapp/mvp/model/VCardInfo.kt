/*
 * Holds a vCard file's name, path and time, plus a chooser flag.
 */
package com.lorlavel.contactsapp.mvp.model

class VCardInfo(val name: String, val path: String, val lastModified: Long) {

  var isChecked: Boolean = false
}
