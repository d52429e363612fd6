/*
 * Checks the session key the app hands out and the AES calls built on it. The first test writes a
 * public key file where the app reads it and asks for the session key. It decrypts the answer with
 * the matching private key and compares it with AESHelper.mKey. It then repeats with a PEM key and
 * with a version older than the bundled one. The second test round-trips a string, then alters a
 * ciphertext.
 */
package com.jalberel.taipei101

import com.jalberel.taipei101.utils.AESHelper
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.io.File
import java.security.KeyPairGenerator
import java.security.spec.MGF1ParameterSpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

class CryptoTest : AppTest() {
    private val savedKey get() = File(activity.filesDir, "taipeiAppPubKey/taipeiPubKey.json")

    private fun saveKey(version: String, pubKey: String) {
        savedKey.parentFile!!.mkdirs()
        savedKey.writeText(JSONObject().put("pubKeyVer", version).put("pubKey", pubKey).toString())
    }

    @Test
    fun sessionKeyIsEncryptedWithTheNewestPublicKey() {
        val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        saveKey("2.0.0", Base64.getEncoder().encodeToString(keyPair.public.encoded))
        val answer = call("generateSessionSecurityKey").getJSONObject("data").getJSONObject("data")
        assertEquals("2.0.0", answer.getString("pubKeyVer"))
        // The OAEP spec is passed explicitly so that MGF1 also uses SHA-512; the JDK's default for
        // this transformation uses SHA-1 for MGF1.
        val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-512AndMGF1Padding")
        cipher.init(
            Cipher.DECRYPT_MODE, keyPair.private,
            OAEPParameterSpec("SHA-512", "MGF1", MGF1ParameterSpec.SHA512, PSource.PSpecified.DEFAULT)
        )
        val sessionKey = String(cipher.doFinal(Base64.getDecoder().decode(answer.getString("sessionSecurityKey"))))
        // The decrypted text is itself Base64 of the key, and the MIME decoder tolerates line
        // breaks in it.
        assertArrayEquals(AESHelper.mKey, Base64.getMimeDecoder().decode(sessionKey))

        val pem = Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(keyPair.public.encoded)
        // The same key in PEM form with 64-character lines shows that the header, footer and line
        // breaks are accepted.
        saveKey("3.0.0", "-----BEGIN PUBLIC KEY-----\n$pem\n-----END PUBLIC KEY-----\n")
        assertEquals("3.0.0", call("generateSessionSecurityKey").getJSONObject("data").getJSONObject("data").getString("pubKeyVer"))

        // A saved version below the bundled 1.0.0 is expected to make the app use its bundled key
        // and remove the saved file.
        saveKey("0.0.1", Base64.getEncoder().encodeToString(keyPair.public.encoded))
        val bundled = call("generateSessionSecurityKey").getJSONObject("data").getJSONObject("data")
        assertEquals("1.0.0", bundled.getString("pubKeyVer"))
        assertFalse(savedKey.exists())
    }

    @Test
    fun aesRoundTripAndBadCiphertext() {
        val ciphertext = call("aesEncrypt", """{"plaintext":"hello 101"}""").getJSONObject("data").getString("data")
        val plain = call("aesDecrypt", """{"ciphertext":"$ciphertext"}""")
        assertEquals("hello 101", plain.getJSONObject("data").getString("data"))

        // Changing a single byte must make aesDecrypt reject the call, not return altered text.
        val bytes = Base64.getDecoder().decode(ciphertext).also { it[20] = (it[20] + 1).toByte() }
        errorOf(call("aesDecrypt", """{"ciphertext":"${Base64.getEncoder().encodeToString(bytes)}"}"""))
    }
}
