/*
 * Stores one master password per user ID in EncryptedSharedPreferences, which encrypts keys and
 * values under a lazily built AES-256-GCM master key. The master key and the preferences are only
 * created on the first call to any method. Keystore or file errors therefore surface inside that
 * call's try block, where they become false, null or just a log entry instead of propagating. All
 * four methods look up the same entry name, KEY_PREFIX plus the user ID.
 */
package com.velnoto.fortikey.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Helper class to manage master password securely using EncryptedSharedPreferences.
 */
class MasterPasswordManager(private val context: Context) {
    private val TAG = "MasterPasswordManager"
    
    private val masterKey by lazy {
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
    }
    
    /**
     * If this initializer throws, Kotlin's lazy keeps nothing, so the setup is tried again on the
     * next access.
     */
    private val sharedPreferences by lazy {
        EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }
    
    /**
     * Saves the master password for a specific user
     */
    fun saveMasterPassword(userId: String, password: String): Boolean {
        return try {
            Log.d(TAG, "Saving master password for user: $userId")
            // apply() updates the in-memory map at once and writes to disk in the background, so
            // true means the edit was accepted, not that it reached storage; for example, user
            // "42" is stored under "master_password_42".
            sharedPreferences.edit().putString(KEY_PREFIX + userId, password).apply()
            Log.d(TAG, "Master password saved successfully")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save master password: ${e.message}", e)
            false
        }
    }
    
    /**
     * Gets the master password for a specific user
     */
    fun getMasterPassword(userId: String): String? {
        return try {
            val password = sharedPreferences.getString(KEY_PREFIX + userId, null)
            if (password != null) {
                Log.d(TAG, "Master password retrieved for user: $userId")
            } else {
                Log.d(TAG, "No master password found for user: $userId")
            }
            password
        } catch (e: Exception) {
            Log.e(TAG, "Failed to retrieve master password: ${e.message}", e)
            null
        }
    }
    
    /**
     * Deletes the master password for a specific user
     */
    fun deleteMasterPassword(userId: String) {
        try {
            Log.d(TAG, "Deleting master password for user: $userId")
            sharedPreferences.edit().remove(KEY_PREFIX + userId).apply()
            Log.d(TAG, "Master password deleted successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to delete master password: ${e.message}", e)
        }
    }
    
    /**
     * Checks if a master password exists for a specific user
     */
    fun hasMasterPassword(userId: String): Boolean {
        return try {
            // A failed read returns false, the same answer as a missing entry, so callers cannot
            // tell the two apart.
            sharedPreferences.contains(KEY_PREFIX + userId)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to check master password existence: ${e.message}", e)
            false
        }
    }
    
    companion object {
        private const val PREFS_NAME = "fortikey_secure_prefs"
        private const val KEY_PREFIX = "master_password_"
    }
}
