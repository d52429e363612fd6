/*
 * Shared overlay status strings and a mutable connect timeout, 1000 * 150 = 150000.
 */
package com.jalberel.taipei101.utils

object Constants {
    const val NEVER_SHOWN_WHEN_OVERLAY = "NEVER_SHOWN"
    const val SHOWN_NEXT_RUN_WHEN_OVERLAY = "SHOWN_NEXT_RUN"

    var connectTimeout = 1000 * 150L
}
