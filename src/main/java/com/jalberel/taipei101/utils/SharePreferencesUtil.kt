/*
 * Stores strings and one overlay flag in an EncryptedSharedPreferences file. Keys are encrypted
 * with AES256-SIV and values with AES256-GCM, under a MasterKey held in the Android Keystore.
 * Every instance opens the same FILE_NAME, so data written through one instance can be read
 * through another.
 */
package com.jalberel.taipei101.utils

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SharePreferencesUtil(val context: Context) {

    var mSharedPreferences: SharedPreferences

    init {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        mSharedPreferences = EncryptedSharedPreferences.create(
            context,
            FILE_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    fun saveData(key: String, data: String) {
        // apply writes to disk in the background, but a read in the same process right afterwards
        // already sees the new value.
        mSharedPreferences.edit().putString(key, data).apply()
    }

    fun clearData(key: String) {
        mSharedPreferences.edit().remove(key).apply()
    }

    /**
     * Returns an empty string for a missing key, so a missing key and a stored empty value look
     * the same.
     */
    fun getData(key: String) = mSharedPreferences.getString(key, "")

    fun saveOverlayStatus(isNeverShown: Boolean) {
        mSharedPreferences.edit().putBoolean(NEVER_SHOWN_WHEN_OVERLAY, isNeverShown).apply()
    }

    fun isNeverShownWhenOverlay() = mSharedPreferences.getBoolean(NEVER_SHOWN_WHEN_OVERLAY, false)
}

const val FILE_NAME = "taipei101_encrypt_file"

/**
 * This top-level key is separate from Constants.NEVER_SHOWN_WHEN_OVERLAY. The unqualified name
 * inside SharePreferencesUtil refers to this one.
 */
const val NEVER_SHOWN_WHEN_OVERLAY = "NEVER_SHOWN_WHEN_OVERLAY"
