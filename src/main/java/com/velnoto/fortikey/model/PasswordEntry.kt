package com.velnoto.fortikey.model

/**
 * One vault entry; password holds the AES-GCM ciphertext. Every field is a var with a default, so
 * Firestore's toObject can build it through the no-argument constructor and setters.
 */
data class PasswordEntry(
    var id: String = "",
    var title: String = "",
    var username: String = "",
    var password: String = "",
    var notes: String = "",
    var createdAt: Long = System.currentTimeMillis(),
    var updatedAt: Long = createdAt
)
