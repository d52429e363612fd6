@file:JvmName("RSAHelperKt")

package com.jalberel.taipei101.utils

import android.util.Base64

import java.security.Key

/**
 * Base64.DEFAULT wraps every 76 characters and ends with a newline. With tags, this leaves a blank
 * line before the footer.
 */
fun Key.pemString(withTag: Boolean = false, header: String = "", footer: String = "") : String {
    val base64bytes = Base64.encode(encoded, Base64.DEFAULT)
    val sb = StringBuilder()

    return if (withTag) {
        sb
            .append(header)
            .append("\n")
            .append(String(base64bytes))
            .append("\n")
            .append(footer)
            .toString()
    } else {
        String(base64bytes)
    }
}
