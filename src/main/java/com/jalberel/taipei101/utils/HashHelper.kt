/*
 * Checks a file against an expected SHA-256 hex digest using Guava. The comparison ignores case,
 * so uppercase and lowercase hex both match.
 */
package com.jalberel.taipei101.utils

import com.google.common.hash.Hashing
import com.google.common.io.Files

import java.io.File

class HashHelper {
    fun compareFileWithHash(file: File, hashString: String): Boolean {
        val byteSource = Files.asByteSource(file)

        val hash = byteSource.hash(Hashing.sha256()).toString()
        return hashString.equals(hash, true)
    }
}
