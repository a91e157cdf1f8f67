/*
 * Strips diacritics from a string.
 */
package com.lorlavel.contactsapp.util

import java.text.Normalizer
import java.util.regex.Pattern

class StringUtils {

    companion object {
        fun removeAccent(s: String): String {

            val temp = Normalizer.normalize(s, Normalizer.Form.NFD)
            val pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+")
            // NFD separates the marks, which the pattern deletes. Đ and đ don't decompose, so both
            // become lowercase d.
            return pattern.matcher(temp).replaceAll("")
                .replace("Đ", "d")
                .replace("đ", "d")
        }
    }

}
