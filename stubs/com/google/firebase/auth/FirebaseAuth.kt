// Stand-in for Firebase Authentication's FirebaseAuth (firebase-auth is not served here): email/password
// accounts kept in memory for the life of the process, with the failure messages the service gives.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {

    private class Account(val user: FirebaseUser, var password: String)

    // Accounts by email; every read and write holds this map's lock.
    private val accounts = mutableMapOf<String, Account>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /**
     * Every task returned here is already complete, unlike Firebase, whose tasks complete later
     * after a call to the service.
     */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(accounts) {
        when {
            !isWellFormed(email) -> failure(BADLY_FORMATTED)
            password.length < 6 -> failure(WEAK_PASSWORD)
            email in accounts -> failure(EMAIL_IN_USE)
            else -> {
                val user = FirebaseUser(this, UUID.randomUUID().toString().replace("-", "").take(28), email)
                accounts[email] = Account(user, password)
                currentUser = user
                Tasks.forResult(AuthResult(user))
            }
        }
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(accounts) {
        val account = accounts[email]
        when {
            !isWellFormed(email) -> failure(BADLY_FORMATTED)
            account == null || account.password != password -> failure(INVALID_CREDENTIALS)
            else -> {
                currentUser = account.user
                Tasks.forResult(AuthResult(account.user))
            }
        }
    }

    fun fetchSignInMethodsForEmail(email: String): Task<SignInMethodQueryResult> = synchronized(accounts) {
        if (!isWellFormed(email)) failure(BADLY_FORMATTED)
        else Tasks.forResult(SignInMethodQueryResult(if (email in accounts) listOf("password") else emptyList()))
    }

    /**
     * Reports success but sends no email, unlike Firebase.
     */
    fun sendPasswordResetEmail(email: String): Task<Void?> = synchronized(accounts) {
        when {
            !isWellFormed(email) -> failure(BADLY_FORMATTED)
            email !in accounts -> failure(NO_USER_RECORD)
            else -> Tasks.forResult(null)
        }
    }

    fun signOut() {
        currentUser = null
    }

    internal fun reauthenticate(user: FirebaseUser, credential: AuthCredential): Task<Void?> = synchronized(accounts) {
        val account = accounts[credential.email]
        if (account == null || account.user !== user || account.password != credential.password) {
            failure(INVALID_CREDENTIALS)
        } else {
            Tasks.forResult(null)
        }
    }

    /**
     * No recent sign-in is required here or in delete, unlike Firebase, which can fail with
     * FirebaseAuthRecentLoginRequiredException.
     */
    internal fun updatePassword(user: FirebaseUser, newPassword: String): Task<Void?> = synchronized(accounts) {
        val account = accounts[user.email]
        when {
            account == null || account.user !== user -> failure(NO_USER_RECORD)
            newPassword.length < 6 -> failure(WEAK_PASSWORD)
            else -> {
                account.password = newPassword
                Tasks.forResult(null)
            }
        }
    }

    internal fun delete(user: FirebaseUser): Task<Void?> = synchronized(accounts) {
        if (accounts[user.email]?.user !== user) {
            failure(NO_USER_RECORD)
        } else {
            accounts.remove(user.email)
            if (currentUser === user) currentUser = null
            Tasks.forResult(null)
        }
    }

    private fun isWellFormed(email: String) = EMAIL_PATTERN.matches(email)

    /**
     * Failures are plain Exceptions with the service's message, not Firebase's
     * FirebaseAuthException subclasses, so checks on their type differ.
     */
    private fun <T> failure(message: String): Task<T> = Tasks.forException(Exception(message))

    companion object {
        private val instance = FirebaseAuth()
        private val EMAIL_PATTERN = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

        private const val BADLY_FORMATTED = "The email address is badly formatted."
        private const val WEAK_PASSWORD = "The given password is invalid. [ Password should be at least 6 characters ]"
        private const val EMAIL_IN_USE = "The email address is already in use by another account."
        private const val INVALID_CREDENTIALS = "An internal error has occurred. [ INVALID_LOGIN_CREDENTIALS ]"
        private const val NO_USER_RECORD =
            "There is no user record corresponding to this identifier. The user may have been deleted."

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

// The result of a sign-up or sign-in.
class AuthResult internal constructor(val user: FirebaseUser?)

// The result of fetchSignInMethodsForEmail: "password" for a known email, nothing otherwise.
class SignInMethodQueryResult internal constructor(val signInMethods: List<String>?)
