package com.jalberel.taipei101.utils

import net.lingala.zip4j.ZipFile

import java.io.File

class ZipManager {
    /**
     * Extracts the password-protected zip into unzipPath, then empties wipeCachePath.
     */
    fun unZip(zipFile: File, password: String, unzipPath: String, wipeCachePath: String) {
        ZipFile(zipFile, password.toCharArray()).use { it.extractAll(unzipPath) }
        // listFiles gives null for a missing or non-folder wipeCachePath, and then nothing is
        // deleted.
        File(wipeCachePath).listFiles()?.forEach { it.deleteRecursively() }
    }
}
