/*
 * Wraps Firebase Authentication's email and password operations in suspend functions that run on
 * Dispatchers.IO and turn Firebase failures into Turkish user-facing messages. Each suspend method
 * awaits a Firebase Task and logs the attempt and the outcome. On failure it throws a new plain
 * Exception whose message comes from mapErrorMessage, so callers get message text but not the
 * original exception type or cause. signUp hands off to signIn when the email already has sign-in
 * methods. reauthenticate, updatePassword and deleteAccount act on auth.currentUser and fail with
 * the session-not-found message when nobody is signed in.
 */
package com.velnoto.fortikey.repository

import android.util.Log
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

class AuthRepository {
    /**
     * Firebase.auth is the app's default FirebaseAuth instance, so every AuthRepository shares one
     * signed-in state, and a sign-in or sign-out done elsewhere changes what these methods see.
     */
    private val auth = Firebase.auth
    private val TAG = "AuthRepository"

    /**
     * A synchronous read of the cached user that returns null when nobody is signed in, and the
     * usual way for a caller to check whether signOut worked.
     */
    fun getCurrentUser(): FirebaseUser? = auth.currentUser

    suspend fun signIn(email: String, password: String): FirebaseUser {
        return withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "Attempting to sign in user: $email")
                // Retry logic
                var lastException: Exception? = null
                // Up to three attempts, for network errors only. Every failed attempt, the last
                // included, waits 500 ms.
                repeat(3) { attempt ->
                    try {
                        // await suspends until the Task completes and rethrows the Task's failure,
                        // which lets the inner catch read its message.
                        val result = auth.signInWithEmailAndPassword(email, password).await()
                        Log.d(TAG, "Sign in successful for user: $email")
                        // The labelled return leaves the whole withContext block from inside the
                        // inline repeat lambda. A null user throws here, and the inner catch
                        // treats it like any other failure that is not a network error.
                        return@withContext result.user ?: throw Exception("Kimlik doğrulama başarısız oldu")
                    } catch (e: Exception) {
                        lastException = e
                        Log.e(TAG, "Sign in attempt ${attempt + 1} failed: ${e.message}")
                        
                        // Only a network error is tried again: a wrong password or a blocked
                        // account leaves at once, and the outer catch translates it once.
                        if (e.message?.contains("network error", ignoreCase = true) != true) {
                            throw e
                        }
                        
                        delay(500L) // 500ms bekle
                    }
                }
                
                // Tüm denemeler başarısız olduysa son hatayı fırlat
                throw lastException ?: Exception("Kimlik doğrulama başarısız oldu")
            } catch (e: Exception) {
                // Every signIn failure passes here exactly once. Three network errors in a row end
                // with lastException rethrown after about 1.5 s of delays, and mapped to the
                // check-your-connection message. A null user's Turkish message matches no key and
                // ends as the generic fallback.
                Log.e(TAG, "Sign in failed for user $email: ${e.message}")
                throw Exception(mapErrorMessage(e.message))
            }
        }
    }

    suspend fun signUp(email: String, password: String): FirebaseUser {
        return withContext(Dispatchers.IO) {
            // Set when signIn runs instead, whose errors are already translated
            var signingIn = false
            try {
                Log.d(TAG, "Attempting to create user: $email")
                // Önce email adresi kontrolü yap
                val methods = auth.fetchSignInMethodsForEmail(email).await()
                if (methods?.signInMethods?.isNotEmpty() == true) {
                    Log.d(TAG, "Account already exists for: $email, trying to sign in instead")
                    // An existing email makes signUp try signIn with the same password instead of
                    // creating a new account. Errors from signIn come back already mapped and
                    // leave as they are.
                    signingIn = true
                    return@withContext signIn(email, password)
                }
                
                // On success Firebase also signs the new user in, so getCurrentUser returns this
                // user afterwards.
                val result = auth.createUserWithEmailAndPassword(email, password).await()
                Log.d(TAG, "User creation successful for: $email")
                result.user ?: throw Exception("Kayıt işlemi başarısız oldu")
            } catch (e: Exception) {
                Log.e(TAG, "User creation failed for $email: ${e.message}")
                // Without the flag, signIn's already mapped Turkish message would be mapped a
                // second time, match none of the English keys, and be replaced by the generic
                // fallback.
                throw if (signingIn) e else Exception(mapErrorMessage(e.message))
            }
        }
    }

    /**
     * Never throws and returns nothing, so a failure shows only in the log. The method tries
     * auth.signOut at most twice and reports nothing about which attempt worked.
     */
    fun signOut() {
        try {
            Log.d(TAG, "Starting signOut process in repository")
            auth.signOut()
            
            // Verify signout and retry if needed
            if (auth.currentUser != null) {
                Log.w(TAG, "User still logged in after signOut, forcing second attempt")
                auth.signOut()
                
                // Check again and log status
                if (auth.currentUser != null) {
                    Log.e(TAG, "User STILL logged in after second signOut attempt!")
                } else {
                    Log.d(TAG, "User successfully signed out after second attempt")
                }
            } else {
                Log.d(TAG, "User successfully signed out")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error during signOut: ${e.message}")
        }
    }
    
    // Mevcut kullanıcıyı email ve şifreyle yeniden doğrular
    suspend fun reauthenticate(email: String, password: String) {
        withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "Attempting to reauthenticate user: $email")
                // Only the email provider's credential is built here, so this works only for
                // accounts that sign in with email and password.
                val credential = EmailAuthProvider.getCredential(email, password)
                val user = auth.currentUser ?: throw Exception("Kullanıcı oturumu bulunamadı")
                // The mapper turns a "requires recent authentication" failure from updatePassword
                // or deleteAccount into a please-log-in-again message, and a successful call here
                // is how that requirement is met without signing out.
                user.reauthenticate(credential).await()
                Log.d(TAG, "Reauthentication successful for user: $email")
            } catch (e: Exception) {
                Log.e(TAG, "Reauthentication failed for user $email: ${e.message}")
                throw Exception(mapErrorMessage(e.message))
            }
        }
    }
    
    suspend fun updatePassword(newPassword: String) {
        withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "Attempting to update password")
                val user = auth.currentUser ?: throw Exception("Kullanıcı oturumu bulunamadı")
                // A short password that Firebase rejects surfaces through the "weak-password" or
                // "given password is invalid" entries of the mapper.
                user.updatePassword(newPassword).await()
                Log.d(TAG, "Password update successful for user: ${user.email}")
            } catch (e: Exception) {
                Log.e(TAG, "Password update failed: ${e.message}")
                throw Exception(mapErrorMessage(e.message))
            }
        }
    }
    
    // Email adresine şifre sıfırlama bağlantısı gönderir
    suspend fun sendPasswordResetEmail(email: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "Attempting to send password reset email to: $email")
                auth.sendPasswordResetEmail(email).await()
                Log.d(TAG, "Password reset email sent successfully to: $email")
                // The result is true on success; a failure throws instead, so callers never
                // receive false.
                true
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send password reset email: ${e.message}")
                throw Exception(mapErrorMessage(e.message))
            }
        }
    }
    
    suspend fun deleteAccount(): String {
        return withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "Attempting to delete user account")
                val user = auth.currentUser ?: throw Exception("Kullanıcı oturumu bulunamadı")
                // The uid and email are read before delete so the log line and the return value do
                // not depend on the user object after the account is gone.
                val userId = user.uid
                val userEmail = user.email
                user.delete().await()
                Log.d(TAG, "User account deleted successfully: $userEmail (ID: $userId)")
                // The deleted account's uid is returned, so the caller still has it after the
                // account is gone.
                userId
            } catch (e: Exception) {
                Log.e(TAG, "Account deletion failed: ${e.message}")
                throw Exception(mapErrorMessage(e.message))
            }
        }
    }

    /**
     * Checks substrings case-insensitively in order, and the first match wins, so a message that
     * holds several keys gets the earliest one. Firebase's "The password is invalid or the user
     * does not have a password" hits the "password is invalid" entry and yields the wrong-password
     * text. "The given password is invalid" stops earlier at the six-character rule.
     */
    private fun mapErrorMessage(errorMessage: String?): String {
        return when {
            // A null message, such as from an exception built without one, gets the short generic
            // text without being logged.
            errorMessage == null -> "Bir hata oluştu"
            errorMessage.contains("email address is already in use", ignoreCase = true) -> 
                "Bu email adresi zaten kullanılıyor. Lütfen giriş yapmayı deneyin."
            errorMessage.contains("given password is invalid", ignoreCase = true) -> 
                "Şifre en az 6 karakter olmalıdır."
            errorMessage.contains("badly formatted", ignoreCase = true) -> 
                "Lütfen geçerli bir email adresi girin."
            errorMessage.contains("no user record", ignoreCase = true) -> 
                "Bu email adresi kayıtlı değil. Lütfen önce kayıt olun."
            errorMessage.contains("wrong password", ignoreCase = true) ||
                errorMessage.contains("password is invalid", ignoreCase = true) -> 
                "Hatalı şifre girdiniz."
            errorMessage.contains("network error", ignoreCase = true) -> 
                "İnternet bağlantınızı kontrol edin."
            // This entry must stay above the broad "blocked" check below, which would also match
            // this text and give the too-many-attempts message instead.
            errorMessage.contains("We have blocked all requests", ignoreCase = true) ->
                "Olağandışı etkinlik nedeniyle bu cihazdan gelen istekleri engelledik. Lütfen daha sonra tekrar deneyin veya şifre sıfırlama işlemi yapın."
            errorMessage.contains("too many requests", ignoreCase = true) || 
                errorMessage.contains("blocked", ignoreCase = true) ||
                errorMessage.contains("unusual activity", ignoreCase = true) -> 
                "Çok fazla deneme nedeniyle hesabınız geçici olarak kısıtlandı. Lütfen bir süre sonra tekrar deneyin veya şifre sıfırlama işlemi yapın."
            // Matches both the upper-case code and lower-case forms because of ignoreCase.
            errorMessage.contains("INVALID_LOGIN_CREDENTIALS", ignoreCase = true) -> 
                "Geçersiz giriş bilgileri. Lütfen email adresinizi ve şifrenizi kontrol edin."
            errorMessage.contains("account exists", ignoreCase = true) ->
                "Bu email adresi ile zaten bir hesap bulunmaktadır."
            errorMessage.contains("requires recent authentication", ignoreCase = true) ->
                "Bu işlem için yakın zamanda giriş yapmanız gerekiyor. Lütfen tekrar giriş yapın."
            errorMessage.contains("user-disabled", ignoreCase = true) ->
                "Bu hesap devre dışı bırakılmıştır. Lütfen destek ile iletişime geçin."
            errorMessage.contains("invalid-email", ignoreCase = true) ->
                "Geçersiz email adresi formatı. Lütfen kontrol edip tekrar deneyin."
            errorMessage.contains("user-not-found", ignoreCase = true) ->
                "Bu email adresi ile kayıtlı kullanıcı bulunamadı."
            errorMessage.contains("email-already-in-use", ignoreCase = true) ->
                "Bu email adresi başka bir hesap tarafından kullanılıyor."
            errorMessage.contains("credential-already-in-use", ignoreCase = true) ->
                "Bu giriş bilgileri başka bir hesapla ilişkilendirilmiş."
            errorMessage.contains("operation-not-allowed", ignoreCase = true) ->
                "Bu giriş yöntemi şu anda aktif değil."
            errorMessage.contains("weak-password", ignoreCase = true) ->
                "Şifreniz çok zayıf. Lütfen daha güçlü bir şifre seçin."
            errorMessage.contains("missing-email", ignoreCase = true) ->
                "Email adresi eksik. Lütfen email adresinizi girin."
            else -> {
                // Eğer hata mesajı tanımlanmamışsa, loglama yap.
                Log.w(TAG, "Çevrilmemiş hata mesajı: $errorMessage")
                "Bir hata oluştu: Lütfen daha sonra tekrar deneyin."
            }
        }
    }
}
