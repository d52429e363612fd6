/*
 * Keeps one process-wide AES-256-GCM key in a singleton and uses it to seal or open byte arrays.
 * genKey must run first, because encrypt and decrypt read the lateinit key and throw if it was
 * never set. encrypt draws a fresh 12-byte nonce on each call and puts it in front of the output;
 * decrypt Base64-decodes its input and splits it back at that boundary. Both paths overwrite the
 * shared mNonce, so it holds whichever nonce was used last.
 */
package com.jalberel.taipei101.utils

import java.security.SecureRandom
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object AESHelper {
    private const val AES = "AES"
    private const val BLOCK_MODE_GCM = "GCM"
    private const val PADDING_NO = "NoPadding"

    /**
     * The GCM authentication tag size in bits, so each ciphertext carries 16 extra tag bytes after
     * the encrypted data.
     */
    private const val TAG_LENGTH = 128

    lateinit var mKey: ByteArray
        private set

    lateinit var mNonce: ByteArray
        private set

    fun genKey() {
        val key = ByteArray(32)
        val nonce = ByteArray(12)
        SecureRandom().nextBytes(key)
        SecureRandom().nextBytes(nonce)

        mKey = key
        mNonce = nonce
    }

    // Input is Base64 of a 12-byte nonce followed by the GCM ciphertext
    fun decrypt(data: String) : ByteArray {
        val encrypted = Base64.getDecoder().decode(data)
        val encryptedData = encrypted.sliceArray(12 until encrypted.size)
        mNonce = encrypted.sliceArray(0 until 12)

        val spec = GCMParameterSpec(TAG_LENGTH, mNonce)

        val secretKeySpec = SecretKeySpec(mKey, AES)

        val cipher: Cipher = Cipher.getInstance("$AES/$BLOCK_MODE_GCM/$PADDING_NO")
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, spec)
        // doFinal checks the 16-byte tag and throws AEADBadTagException when the key, nonce or
        // data do not match.
        return cipher.doFinal(encryptedData)
    }

    // Output is the nonce followed by the GCM ciphertext
    fun encrypt(data: ByteArray): ByteArray {
        val nonce = ByteArray(12)
        SecureRandom().nextBytes(nonce)
        mNonce = nonce

        val spec = GCMParameterSpec(TAG_LENGTH, nonce)
        val secretKeySpec = SecretKeySpec(mKey, AES)

        val cipher: Cipher = Cipher.getInstance("$AES/$BLOCK_MODE_GCM/$PADDING_NO")
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, spec)
        val encryptedData = cipher.doFinal(data)

        // Example: 5 input bytes give 12 + 5 + 16 = 33 output bytes.
        return nonce + encryptedData
    }
}
