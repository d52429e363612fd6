/*
 * Parses a JSON stream into a Taipei101AppPubKey with Gson. It sizes the buffer from available()
 * and closes the stream before parsing.
 */
package com.jalberel.taipei101.utils

import com.google.gson.Gson
import com.jalberel.taipei101.beans.Taipei101AppPubKey

import java.io.InputStream

class FileUtils {
    fun getTaipei101KeyData(inputStream: InputStream) : Taipei101AppPubKey {
        val jsonBytes = ByteArray(inputStream.available())
        inputStream.read(jsonBytes)
        inputStream.close()

        return Gson().fromJson(String(jsonBytes), Taipei101AppPubKey::class.java)
    }
}
