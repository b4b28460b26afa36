/*
 * Encrypts and decrypts strings with AES-GCM, using a key taken directly from the SHA-256 hash of
 * a password. encrypt returns Base64 of the IV followed by the ciphertext and its tag. decrypt
 * splits that layout back apart, so the two must agree on the 12-byte IV and the 128-bit tag.
 */
package com.velnoto.fortikey.util

import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Utility class for encryption/decryption operations.
 */
class SecurityUtil {
    companion object {
        private const val ALGORITHM = "AES/GCM/NoPadding"
        private const val TAG_LENGTH = 128
        private const val IV_LENGTH = 12 // Recommended for GCM
        private const val KEY_SIZE = 256

        /**
         * Derives a secret key from the given password
         */
        fun deriveKeyFromPassword(password: String): SecretKey {
            // Create a deterministic key from the SHA-256 hash of the password
            val digest = MessageDigest.getInstance("SHA-256")
            // The 32-byte digest forms an AES-256 key, and the same password always yields the
            // same key, which is what lets decrypt rebuild it.
            val keyBytes = digest.digest(password.toByteArray(StandardCharsets.UTF_8))
            return SecretKeySpec(keyBytes, "AES")
        }

        /**
         * Encrypts data using the derived key
         */
        fun encrypt(data: String, key: SecretKey): String {
            val cipher = Cipher.getInstance(ALGORITHM)
            // No IV is supplied, so the cipher generates a fresh random one here, which is read
            // back on the next line and stored at the front of the output.
            cipher.init(Cipher.ENCRYPT_MODE, key)
            val iv = cipher.iv

            val encryptedData = cipher.doFinal(data.toByteArray(StandardCharsets.UTF_8))

            // Combine IV and encrypted data and encode as Base64
            val combined = ByteArray(iv.size + encryptedData.size)
            System.arraycopy(iv, 0, combined, 0, iv.size)
            System.arraycopy(encryptedData, 0, combined, iv.size, encryptedData.size)

            return Base64.encodeToString(combined, Base64.DEFAULT)
        }

        /**
         * Decrypts data using the derived key
         */
        fun decrypt(encryptedData: String, key: SecretKey): String {
            val decodedData = Base64.decode(encryptedData, Base64.DEFAULT)

            // Extract IV and encrypted content
            val iv = ByteArray(IV_LENGTH)
            // Decoded input shorter than 12 bytes makes this copy throw an exception.
            System.arraycopy(decodedData, 0, iv, 0, iv.size)

            val encrypted = ByteArray(decodedData.size - iv.size)
            System.arraycopy(decodedData, iv.size, encrypted, 0, encrypted.size)

            val cipher = Cipher.getInstance(ALGORITHM)
            val spec = GCMParameterSpec(TAG_LENGTH, iv)
            cipher.init(Cipher.DECRYPT_MODE, key, spec)

            // doFinal checks the tag before returning any plaintext and throws AEADBadTagException
            // if the key is wrong or the data was altered.
            val decryptedData = cipher.doFinal(encrypted)
            return String(decryptedData, StandardCharsets.UTF_8)
        }
    }
}
