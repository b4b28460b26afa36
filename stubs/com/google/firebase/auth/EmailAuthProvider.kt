// Stand-in for Firebase Authentication's EmailAuthProvider and AuthCredential: an email/password pair
// that FirebaseUser.reauthenticate checks against the in-memory accounts.
package com.google.firebase.auth

object EmailAuthProvider {
    fun getCredential(email: String, password: String): AuthCredential = AuthCredential(email, password)
}

class AuthCredential internal constructor(internal val email: String, internal val password: String)
