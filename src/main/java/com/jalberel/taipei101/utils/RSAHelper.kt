/*
 * Handles RSA work for the app. It parses a PEM or bare Base64 public key and encrypts a string
 * with RSA-OAEP using SHA-512. It also manages a signing key pair kept in the Android Keystore
 * under one fixed alias. genKeyPair creates that pair, getPublicKey and getPrivateKey load it
 * again, sign uses the private half with SHA512withRSA, and deleteKeyPair removes it. The
 * Key.pemString extension writes a key's encoded form as Base64 text, with optional header and
 * footer lines around it.
 */
package com.jalberel.taipei101.utils

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.Key
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.MGF1ParameterSpec
import java.security.spec.RSAPublicKeySpec

import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.pkcs.RSAPublicKey
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo

class RSAHelper {

    fun getPublicKey(taipei101KeyString: String) : PublicKey {
        // trim comes first so that a trailing newline does not leave an empty last element, which
        // would hide the footer from the check below.
        val list = taipei101KeyString.trim().split("\n").toMutableList()

        // Strip PEM header and footer lines
        if (list.size > 1 && list[0].startsWith("----") && list[list.size - 1].startsWith("----")) {
            list.removeAt(0)
            list.removeAt(list.size - 1)
        }

        val appPubKeyStr = list.joinToString("")

        // Android's Base64.decode throws IllegalArgumentException on malformed text.
        val byteArray = Base64.decode(appPubKeyStr, Base64.NO_WRAP)

        // The bytes are read as an X.509 SubjectPublicKeyInfo, and its inner PKCS#1 RSAPublicKey
        // supplies the modulus and exponent, so the input must be an RSA key in that wrapper.
        val publicKeyInfo = SubjectPublicKeyInfo
            .getInstance(ASN1InputStream(byteArray).readObject())
        val rsaPublicKey = RSAPublicKey.getInstance(publicKeyInfo.parsePublicKey())
        val rsaPublicKeySpec = RSAPublicKeySpec(
            rsaPublicKey.modulus,
            rsaPublicKey.publicExponent
        )

        return KeyFactory.getInstance(RSA).generatePublic(rsaPublicKeySpec)
    }

    fun getEncryptAesKeyByRSA(data: String?, publicKey: PublicKey?) : String {
        // The OAEP parameters are given explicitly, so both the main digest and MGF1 use SHA-512.
        // With a 2048-bit modulus this allows at most 256 - 2*64 - 2 = 126 bytes of data.
        val cipher = Cipher.getInstance("$RSA/None/OAEPwithSHA-512andMGF1Padding")
        val oaepParams = OAEPParameterSpec(
            "SHA-512",
            "MGF1",
            MGF1ParameterSpec.SHA512,
            PSource.PSpecified.DEFAULT
        )

        cipher.init(Cipher.ENCRYPT_MODE, publicKey, oaepParams)
        // NO_WRAP keeps the encrypted result on a single Base64 line.
        return Base64.encodeToString(cipher.doFinal(data?.toByteArray()), Base64.NO_WRAP)
    }

    /**
     * Signs the UTF-8 bytes of content with SHA-512 and PKCS#1 v1.5 padding, which matches the
     * spec from genKeyPair. The signature is returned as standard java.util Base64.
     */
    fun sign(content: String, privateKey: PrivateKey): String {
        val signature = Signature.getInstance(SIGNATURE_FORMAT)
        signature.initSign(privateKey)

        signature.update(content.toByteArray())
        return java.util.Base64.getEncoder().encodeToString(signature.sign())
    }

    /**
     * Creates the pair inside the Android Keystore under KEY_ALIAS, limited to signing and
     * verifying with SHA-512 and PKCS#1 padding. Only the public half is returned; the private key
     * stays in the keystore.
     */
    fun genKeyPair() : PublicKey {
        val keyPairGenerator = KeyPairGenerator.getInstance(RSA, ANDROID_KEYSTORE)
        val parameterSpec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        )
            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
            .setDigests(KeyProperties.DIGEST_SHA512)
            .build()

        keyPairGenerator.initialize(parameterSpec)
        return keyPairGenerator.genKeyPair().public
    }

    /**
     * Returns null when no entry exists under the alias, because getCertificate then yields null
     * and the safe call stops there.
     */
    fun getPublicKey(): PublicKey? {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
        keyStore.load(null)

        return keyStore.getCertificate(KEY_ALIAS)?.publicKey
    }

    fun getPrivateKey(): PrivateKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
        keyStore.load(null)
        // Unlike getPublicKey, this cast throws when the alias is absent, because getKey then
        // returns null.
        return keyStore.getKey(KEY_ALIAS, null) as PrivateKey
    }

    /**
     * After this runs, getPublicKey returns null and getPrivateKey throws until genKeyPair runs
     * again.
     */
    fun deleteKeyPair() {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
        keyStore.load(null)
        keyStore.deleteEntry(KEY_ALIAS)
    }

    companion object {
        const val RSA = "RSA"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "TaipeiKeyAlias"
        const val SIGNATURE_FORMAT = "SHA512withRSA"
    }
}

/**
 * Base64.DEFAULT breaks lines every 76 characters and ends with a newline. The body is therefore
 * already multi-line and, when withTag is set, is followed by one more newline before the footer.
 * header and footer default to empty strings.
 */
fun Key.pemString(withTag: Boolean = false, header: String = "", footer: String = "") : String {
    val base64bytes = Base64.encode(encoded, Base64.DEFAULT)
    return if (withTag) {
        StringBuilder()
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
