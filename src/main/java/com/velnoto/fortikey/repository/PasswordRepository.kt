/*
 * Stores, reads and removes PasswordEntry objects in Firestore, one document per entry, under
 * users/{userId}/passwords. Every method switches to Dispatchers.IO and suspends on the Firestore
 * task with await, so callers may use any coroutine. Write and delete methods log failures and
 * rethrow them, while the two readers swallow them: getPasswords gives an empty list and
 * getPassword gives null. The Firestore document ID links the calls: addPassword returns it, and
 * the single-entry methods need it to reach the same document.
 */
package com.velnoto.fortikey.repository

import android.util.Log
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.velnoto.fortikey.model.PasswordEntry
import javax.crypto.SecretKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.tasks.await

class PasswordRepository {
    private val TAG = "PasswordRepository"
    private val db = Firebase.firestore
    /**
     * Name of the per-user subcollection, always nested under the users/{userId} document in every
     * path built below.
     */
    private val passwordsCollection = "passwords"
    
    /**
     * document() makes a new random ID on the client before anything is written, so the entry can
     * be stored already holding its own ID. Any id already set on passwordEntry is replaced. The
     * generated ID is returned.
     */
    suspend fun addPassword(userId: String, passwordEntry: PasswordEntry, encryptionKey: SecretKey? = null): String {
        return withContext(Dispatchers.IO) {
            Log.d(TAG, "Adding password for user: $userId, title: ${passwordEntry.title}")
            
            try {
                val docRef = db.collection("users")
                    .document(userId)
                    .collection(passwordsCollection)
                    .document()
                
                // Create a password entry with the Firestore document ID
                val entryWithId = passwordEntry.copy(id = docRef.id)
                
                // set writes the whole entry; a failed write reaches the catch, is logged and is
                // rethrown to the caller.
                docRef.set(entryWithId).await()
                Log.d(TAG, "Password added successfully with ID: ${docRef.id}")
                
                docRef.id
            } catch (e: Exception) {
                Log.e(TAG, "Error adding password: ${e.message}", e)
                throw e
            }
        }
    }
    
    suspend fun getPasswords(userId: String): List<PasswordEntry> {
        return withContext(Dispatchers.IO) {
            Log.d(TAG, "Getting passwords for user: $userId")
            
            try {
                // Use timeout to prevent hanging
                withTimeout(15000) { // 15 seconds timeout
                    // The read and conversion must finish within 15000 ms. On timeout the
                    // exception reaches the outer catch, so a timeout, a failed read and a user
                    // with no entries all return the same empty list.
                    val snapshot = db.collection("users")
                        .document(userId)
                        .collection(passwordsCollection)
                        .get()
                        .await()
                    
                    Log.d(TAG, "Firestore returned ${snapshot.documents.size} documents")
                    
                    // Safe conversion to prevent crashes
                    val passwords = mutableListOf<PasswordEntry>()
                    for (doc in snapshot.documents) {
                        // Each document is converted in its own try, so one malformed document is
                        // logged and skipped while the rest are still returned.
                        try {
                            val password = doc.toObject(PasswordEntry::class.java)
                            if (password != null) {
                                // Set the document ID if not already set
                                val passwordWithId = if (password.id.isEmpty() && doc.id.isNotEmpty()) {
                                    // Documents stored without an id get the Firestore document ID
                                    // instead, e.g. id "" and doc.id "abc" gives an entry with id
                                    // "abc", which later update and delete calls can use.
                                    password.copy(id = doc.id)
                                } else {
                                    password
                                }
                                passwords.add(passwordWithId)
                            } else {
                                Log.w(TAG, "Failed to convert document ${doc.id} to PasswordEntry")
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "Error converting document ${doc.id}: ${e.message}")
                            // Continue processing other documents
                        }
                    }
                    
                    Log.d(TAG, "Retrieved ${passwords.size} valid passwords for user: $userId")
                    if (passwords.isNotEmpty()) {
                        Log.d(TAG, "First password title: ${passwords[0].title}")
                    }
                    passwords
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error getting passwords: ${e.message}", e)
                // Return empty list instead of crashing
                emptyList()
            }
        }
    }
    
    /**
     * Returns null both when the document does not exist and when the read fails. Unlike
     * getPasswords this has no timeout and does not fill an empty id from the document ID.
     */
    suspend fun getPassword(userId: String, passwordId: String): PasswordEntry? {
        return withContext(Dispatchers.IO) {
            Log.d(TAG, "Getting password: $passwordId for user: $userId")
            
            try {
                val snapshot = db.collection("users")
                    .document(userId)
                    .collection(passwordsCollection)
                    .document(passwordId)
                    .get()
                    .await()
                
                // toObject gives null for a snapshot of a document that does not exist, which
                // leads to the not-found log.
                val password = snapshot.toObject(PasswordEntry::class.java)
                
                if (password != null) {
                    Log.d(TAG, "Password retrieved successfully")
                } else {
                    Log.d(TAG, "Password not found")
                }
                
                password
            } catch (e: Exception) {
                Log.e(TAG, "Error getting password: ${e.message}", e)
                null
            }
        }
    }
    
    /**
     * The target document comes from passwordEntry.id, so the entry must carry the ID returned by
     * addPassword or filled in by getPasswords. set replaces the whole stored document, with
     * updatedAt stamped to the current time in milliseconds.
     */
    suspend fun updatePassword(userId: String, passwordEntry: PasswordEntry) {
        withContext(Dispatchers.IO) {
            Log.d(TAG, "Updating password: ${passwordEntry.id} for user: $userId")
            
            try {
                db.collection("users")
                    .document(userId)
                    .collection(passwordsCollection)
                    .document(passwordEntry.id)
                    .set(passwordEntry.copy(updatedAt = System.currentTimeMillis()))
                    .await()
                
                Log.d(TAG, "Password updated successfully")
            } catch (e: Exception) {
                Log.e(TAG, "Error updating password: ${e.message}", e)
                throw e
            }
        }
    }
    
    suspend fun deletePassword(userId: String, passwordId: String) {
        withContext(Dispatchers.IO) {
            Log.d(TAG, "Deleting password: $passwordId for user: $userId")
            
            try {
                // Deleting an ID with no document is not treated as an error here, since only an
                // exception from the task reaches the catch.
                db.collection("users")
                    .document(userId)
                    .collection(passwordsCollection)
                    .document(passwordId)
                    .delete()
                    .await()
                
                Log.d(TAG, "Password deleted successfully")
            } catch (e: Exception) {
                Log.e(TAG, "Error deleting password: ${e.message}", e)
                throw e
            }
        }
    }
    
    /**
     * Reads every entry, then deletes them one at a time. Only a failure of the initial read is
     * rethrown.
     */
    suspend fun deleteAllPasswords(userId: String) {
        withContext(Dispatchers.IO) {
            Log.d(TAG, "Deleting all passwords for user: $userId")
            
            try {
                // Get all password documents
                val snapshot = db.collection("users")
                    .document(userId)
                    .collection(passwordsCollection)
                    .get()
                    .await()
                
                Log.d(TAG, "Found ${snapshot.documents.size} passwords to delete")
                
                // Delete each document
                for (document in snapshot.documents) {
                    try {
                        // Each delete is awaited before the next, so N entries take N round trips
                        // in sequence. A failed delete is logged and skipped, so the closing
                        // success log is written even when some entries remain.
                        document.reference.delete().await()
                        Log.d(TAG, "Deleted password: ${document.id}")
                    } catch (e: Exception) {
                        Log.e(TAG, "Error deleting password ${document.id}: ${e.message}")
                    }
                }
                
                Log.d(TAG, "All passwords deleted successfully for user: $userId")
            } catch (e: Exception) {
                Log.e(TAG, "Error deleting all passwords: ${e.message}", e)
                throw e
            }
        }
    }
}
