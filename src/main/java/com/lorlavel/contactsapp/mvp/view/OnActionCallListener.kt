/*
 * A callback that receives the phone number an action should call.
 */
package com.lorlavel.contactsapp.mvp.view

interface OnActionCallListener {
    fun onActionCall(number: String)
}
