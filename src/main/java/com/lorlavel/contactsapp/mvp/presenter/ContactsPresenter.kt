package com.lorlavel.contactsapp.mvp.presenter

/**
 * Request codes must stay distinct, since results are routed by code alone.
 */
const val REQUEST_PERMISSION_CALL_PHONE = 102
const val REQUEST_SEND_CONTACT_INFORMATION = 100
const val REQUEST_SAVE_TO_TEXT_FILE = 101
const val REQUEST_SAF_SAVE_TO_TEXT_FILE = 301
const val REQUEST_SAF_SAVE_TO_VCF_FILE = 302
const val REQUEST_PERMISSION_READ_CONTACTS = 200
const val REQUEST_PERMISSION_CHECK_CHANGED_CONTACTS = 199
const val REQUEST_PERMISSION_SAVE_TO_TEXT_FILE = 201
const val REQUEST_PERMISSION_SAVE_TO_VCF_FILE = 202
const val REQUEST_PERMISSION_IMPORT_FROM_VCF_FILE = 203
const val REQUEST_PERMISSION_DELETE_CONTACT = 204
/**
 * Default file names and MIME types used when exporting or sharing.
 */
const val VCARD_FILE_NAME = "Contacts.vcf"
const val VCARD_NAME = "Contact.vcf"
const val VCARD_TEXT_NAME = "Contact.txt"
const val VCF_FORMAT = ".vcf"
const val VCARD_TEXT_FILE_NAME = "Contacts.txt"
const val MIME_TYPE_TEXT_VCARD = "text/x-vcard"
const val MIME_TYPE_TEXT_PLAIN = "text/plain"
