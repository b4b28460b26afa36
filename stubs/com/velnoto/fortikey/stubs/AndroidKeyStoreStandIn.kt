// Stand-in for the device's Android keystore, which Robolectric lacks: an in-memory java.security.Provider
// named "AndroidKeyStore" with the KeyStore and AES KeyGenerator services that androidx.security's MasterKey
// and Tink's EncryptedSharedPreferences use. A generated key is a plain AES key kept in memory by its alias.
package com.velnoto.fortikey.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Keys live in one process-wide map that every keystore instance reads and writes. After install
 * registers the provider, KeyStore and KeyGenerator lookups by that provider name reach this map.
 */
object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"
    private val keys = Collections.synchronizedMap(mutableMapOf<String, SecretKey>())

    // Idempotent. A provider left by another Robolectric sandbox (another class loader) is replaced.
    @Synchronized
    fun install() {
        val existing = Security.getProvider(NAME)
        if (existing is StandInProvider) return
        if (existing != null) Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    private class StandInProvider : Provider(NAME, "1.0", "In-memory stand-in for the Android keystore") {
        init {
            putService(object : Provider.Service(this, "KeyStore", NAME, StandInKeyStore::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = StandInKeyStore()
            })
            putService(object : Provider.Service(this, "KeyGenerator", "AES", StandInKeyGenerator::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = StandInKeyGenerator()
            })
        }
    }

    private class StandInKeyStore : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineContainsAlias(alias: String): Boolean = alias in keys
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize(): Int = keys.size

        // Certificates and imported keys are never used by MasterKey or Tink.
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    }

    // Takes Android's KeyGenParameterSpec and stores the new key under its alias.
    private class StandInKeyGenerator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

        override fun engineGenerateKey(): SecretKey {
            // Only keySize and alias are read from the spec. Purposes, block modes and padding are
            // ignored, whereas the real keystore enforces them.
            val bytes = ByteArray(spec.keySize / 8).also { SecureRandom().nextBytes(it) }
            // The key bytes are readable through getEncoded, whereas real keystore keys return
            // null there.
            return SecretKeySpec(bytes, "AES").also { keys[spec.keystoreAlias] = it }
        }
    }
}
