// Stand-in for the device's Android Keystore, which Robolectric has none of: a JCA provider named
// "AndroidKeyStore", written from this app's callers only (MasterKey and EncryptedSharedPreferences
// of androidx.security, RSAHelper). Keys are kept in memory; the tests install it with
// Security.addProvider before the app needs it.
package keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.SignatureException
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "in-memory Android Keystore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
        put("KeyPairGenerator.RSA", RsaGenerator::class.java.name)
    }

    class Entry(val key: Key, val certificate: Certificate?)

    /** Carries the public key of a key pair entry; it is not signed. */
    class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun getPublicKey() = key
        /**
         * Unlike the Android Keystore, whose key pair entries carry a self-signed X.509
         * certificate, this one has no signature and its encoding is the bare public key.
         */
        override fun verify(key: PublicKey) = throw SignatureException("not signed")
        override fun verify(key: PublicKey, sigProvider: String) = verify(key)
        override fun toString() = "KeyCertificate($key)"
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?) = entries[alias]?.key
        override fun engineGetCertificate(alias: String) = entries[alias]?.certificate
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCertificateAlias(cert: Certificate) =
            entries.entries.firstOrNull { it.value.certificate == cert }?.key
        /**
         * The Android Keystore returns the entry's creation date; here it is always null.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = Entry(key, chain?.firstOrNull())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        /**
         * Certificate entries are refused here and none is ever reported, while the Android
         * Keystore accepts trusted certificates.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases() = Collections.enumeration(entries.keys)
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
    }

    class AesGenerator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun engineInit(random: SecureRandom?) = throw InvalidAlgorithmParameterException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineGenerateKey(): SecretKey {
            val bytes = ByteArray(if (spec.keySize > 0) spec.keySize / 8 else 32).also { SecureRandom().nextBytes(it) }
            // The key is extractable and unrestricted here, whereas Android Keystore keys keep
            // their bytes hidden and allow only the spec's purposes and modes.
            return SecretKeySpec(bytes, "AES").also { entries[spec.keystoreAlias] = Entry(it, null) }
        }
    }

    class RsaGenerator : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw InvalidAlgorithmParameterException("needs a KeyGenParameterSpec")
        override fun generateKeyPair(): KeyPair {
            val generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign")
            generator.initialize(if (spec.keySize > 0) spec.keySize else 2048)
            return generator.generateKeyPair().also {
                entries[spec.keystoreAlias] = Entry(it.private, KeyCertificate(it.public))
            }
        }
    }

    companion object {
        private val entries = ConcurrentHashMap<String, Entry>()
    }
}
