// Stand-in for Firebase Authentication's FirebaseUser: one signed-up account of the in-memory FirebaseAuth.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task

class FirebaseUser internal constructor(private val auth: FirebaseAuth, val uid: String, val email: String?) {

    fun reauthenticate(credential: AuthCredential): Task<Void?> = auth.reauthenticate(this, credential)

    fun updatePassword(newPassword: String): Task<Void?> = auth.updatePassword(this, newPassword)

    // Removes the account and signs it out.
    fun delete(): Task<Void?> = auth.delete(this)
}
