@file:JvmName("SharePreferencesUtilKt")

package com.jalberel.taipei101.utils

/**
 * Renaming this points to a different file, and the stored values are no longer found.
 */
const val FILE_NAME = "taipei101_encrypt_file"

/**
 * This differs from the Constants value with a similar name. The overlay flag is stored under this
 * key.
 */
const val NEVER_SHOWN_WHEN_OVERLAY = "NEVER_SHOWN_WHEN_OVERLAY"
