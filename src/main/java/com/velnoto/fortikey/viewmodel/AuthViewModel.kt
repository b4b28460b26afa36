/*
 * Holds the sign-in state and the vault key derived from the master password, and publishes both
 * as AuthUiState values through a StateFlow. Each public action checks its input, usually sets
 * Loading, runs an AuthRepository call inside viewModelScope, and ends in Authenticated,
 * MasterPasswordRequired, NotAuthenticated or Error. The shared state is encryptionKey. It is
 * filled from the stored master password, from sign-up or from a validated entry. It is replaced
 * after re-encryption and cleared on sign-out and account deletion. MasterPasswordManager keeps a
 * per-user copy of the master password keyed by uid, so a later start can rebuild the key without
 * asking the user.
 */
package com.velnoto.fortikey.viewmodel

import android.content.Context
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.firebase.auth.FirebaseUser
import com.velnoto.fortikey.repository.AuthRepository
import com.velnoto.fortikey.repository.PasswordRepository
import com.velnoto.fortikey.util.MasterPasswordManager
import com.velnoto.fortikey.util.SecurityUtil

import javax.crypto.SecretKey

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Context is used only to build MasterPasswordManager. Loading is just the initial placeholder,
 * because init replaces it during construction.
 */
class AuthViewModel(private val context: Context) : ViewModel() {
    val repository = AuthRepository()
    private val masterPasswordManager = MasterPasswordManager(context)
    private val TAG = "AuthViewModel"

    /**
     * Written only inside this class; uiState exposes it read-only. StateFlow drops a value equal
     * to the current one, so several actions publish an intermediate state before the final one.
     */
    private val _uiState = MutableStateFlow<AuthUiState>(AuthUiState.Loading)
    val uiState: StateFlow<AuthUiState> = _uiState
    
    // Master password encryption key
    private var encryptionKey: SecretKey? = null

    /**
     * Kotlin runs property initializers and init blocks in source order. This block must stay
     * below repository, masterPasswordManager and _uiState, or checkCurrentUser would run before
     * they are set.
     */
    init {
        checkCurrentUser()
    }

    /**
     * Resyncs the state with the current account and acts only on a mismatch. A signed-in user
     * whose state is not Authenticated gets a key or MasterPasswordRequired. No user yields
     * NotAuthenticated. A signed-in user already Authenticated leaves the state untouched.
     */
    fun checkAndUpdateAuthState() {
        Log.d(TAG, "Manually checking current auth state")
        val currentUser = repository.getCurrentUser()
        if (currentUser != null && _uiState.value !is AuthUiState.Authenticated) {
            Log.d(TAG, "checkAndUpdateAuthState: User exists but ViewModel not authenticated")
            // The key held in memory wins; the stored master password is derived again only when
            // no key is held.
            val key = encryptionKey
                ?: masterPasswordManager.getMasterPassword(currentUser.uid)?.let {
                    SecurityUtil.deriveKeyFromPassword(it)
                }
            // With no key in memory and nothing stored for this uid, only the user can supply the
            // master password, so the screen is asked for it.
            if (key != null) {
                encryptionKey = key
                _uiState.value = AuthUiState.Authenticated(currentUser, key)
            } else {
                Log.d(TAG, "checkAndUpdateAuthState: Master password not found, requesting from user")
                _uiState.value = AuthUiState.MasterPasswordRequired(currentUser)
            }
        } else if (currentUser == null) {
            Log.d(TAG, "checkAndUpdateAuthState: No current user in Firebase, updating state")
            _uiState.value = AuthUiState.NotAuthenticated
        }
    }

    /**
     * Runs once from init and decides the starting state from the current user and the stored
     * password alone. Unlike checkAndUpdateAuthState, it always writes a state.
     */
    private fun checkCurrentUser() {
        val currentUser = repository.getCurrentUser()
        if (currentUser != null) {
            Log.d(TAG, "User already signed in: ${currentUser.email}")
            val userId = currentUser.uid
            
            // Try to get saved master password
            val savedPassword = masterPasswordManager.getMasterPassword(userId)
            if (savedPassword != null) {
                encryptionKey = SecurityUtil.deriveKeyFromPassword(savedPassword)
                Log.d(TAG, "Master password retrieved from secure storage")
                _uiState.value = AuthUiState.Authenticated(currentUser, encryptionKey!!)
            } else {
                // No saved password - user needs to enter it
                Log.d(TAG, "Master password not found, requesting from user")
                _uiState.value = AuthUiState.MasterPasswordRequired(currentUser)
            }
        } else {
            Log.d(TAG, "No user currently signed in")
            _uiState.value = AuthUiState.NotAuthenticated
        }
    }

    /**
     * A blank email or password fails before any network call. After a successful sign-in, the
     * stored master password for the returned uid decides the outcome. With one, the key is
     * derived and Authenticated is published. Without one, MasterPasswordRequired leaves the key
     * to validateAndSaveMasterPassword.
     */
    fun signIn(email: String, password: String, masterPassword: String) {
        if (email.isBlank() || password.isBlank()) {
            _uiState.value = AuthUiState.Error("Email ve şifre boş olamaz")
            return
        }

        Log.d(TAG, "Starting sign in process for email: $email")
        _uiState.value = AuthUiState.Loading
        viewModelScope.launch {
            try {
                val user = repository.signIn(email, password)
                Log.d(TAG, "Sign in successful for: ${user.email}")
                val userId = user.uid
                
                // Try to get saved master password first
                val savedPassword = masterPasswordManager.getMasterPassword(userId)
                if (savedPassword != null) {
                    // Use saved password
                    encryptionKey = SecurityUtil.deriveKeyFromPassword(savedPassword)
                    Log.d(TAG, "Using saved master password")
                    
                    // Publishing NotAuthenticated first and pausing 50 ms makes Authenticated a
                    // new value, even when an equal Authenticated was already current, so
                    // StateFlow collectors get the transition.
                    _uiState.value = AuthUiState.NotAuthenticated
                    delay(50)
                    _uiState.value = AuthUiState.Authenticated(user, encryptionKey!!)
                } else {
                    // No saved password - require user to enter it
                    Log.d(TAG, "Master password not found, requesting from user")
                    _uiState.value = AuthUiState.MasterPasswordRequired(user)
                }
            } catch (e: Exception) {
                // Any exception from the repository, including a wrong password, ends in Error
                // with its message, or with the fallback text when the message is null.
                Log.e(TAG, "Sign in failed: ${e.message}")
                _uiState.value = AuthUiState.Error(e.message ?: "Kimlik doğrulama başarısız oldu")
            }
        }
    }

    /**
     * Creates the account and keys the vault in memory without reading any stored entries. This
     * method saves nothing to MasterPasswordManager, so the key is held only in memory until
     * validateAndSaveMasterPassword stores a password.
     */
    fun signUp(email: String, password: String, masterPassword: String) {
        if (email.isBlank() || password.isBlank()) {
            _uiState.value = AuthUiState.Error("Email ve şifre boş olamaz")
            return
        }

        // If master password is not provided, use login password
        val actualMasterPassword = if (masterPassword.isBlank()) password else masterPassword

        Log.d(TAG, "Starting sign up process for email: $email")
        _uiState.value = AuthUiState.Loading
        viewModelScope.launch {
            try {
                val user = repository.signUp(email, password)
                Log.d(TAG, "Sign up successful for: ${user.email}")
                
                // Create encryption key from actual master password (which might be same as login password)
                encryptionKey = SecurityUtil.deriveKeyFromPassword(actualMasterPassword)
                Log.d(TAG, "Encryption key created successfully")
                
                Log.d(TAG, "Setting UI State to Authenticated - FORCE UPDATE")
                
                // Same intermediate step as in signIn, so the final Authenticated is always a
                // distinct value for collectors.
                _uiState.value = AuthUiState.NotAuthenticated
                
                // Then set authenticated state
                delay(50) // Small delay for UI state transition
                _uiState.value = AuthUiState.Authenticated(user, encryptionKey!!)
                Log.d(TAG, "UI State updated to Authenticated")
            } catch (e: Exception) {
                Log.e(TAG, "Sign up failed: ${e.message}")
                _uiState.value = AuthUiState.Error(e.message ?: "Kayıt işlemi başarısız oldu")
            }
        }
    }

    /**
     * The uid is read before repository.signOut() because afterwards the current user is null. The
     * stored master password for that user could then no longer be found and deleted.
     */
    fun signOut() {
        Log.d(TAG, "Starting sign out process")
        val currentUser = repository.getCurrentUser()
        val userId = currentUser?.uid
        
        // Delete master password from secure storage on sign out
        if (userId != null) {
            masterPasswordManager.deleteMasterPassword(userId)
            Log.d(TAG, "Master password deleted from secure storage")
        }
        
        repository.signOut()
        // Clearing the key stops checkAndUpdateAuthState from reusing it for whoever signs in
        // next.
        encryptionKey = null
        
        // The final NotAuthenticated is published 50 ms later from a coroutine. Code that reads
        // uiState right after signOut returns sees Loading.
        _uiState.value = AuthUiState.Loading
        
        viewModelScope.launch {
            delay(50)
            
            _uiState.value = AuthUiState.NotAuthenticated
            
            
            Log.d(TAG, "User signed out, UI state FORCIBLY updated to NotAuthenticated")
        }
    }

    /**
     * Changes the account password after reauthenticating with the current one. The vault is
     * re-encrypted only when the held key equals the key derived from the current account
     * password, as after a sign-up with a blank master password. Re-encryption errors are logged
     * and swallowed, so the account change still completes.
     */
    fun updatePassword(currentPassword: String, newPassword: String) {
        if (currentPassword.isBlank() || newPassword.isBlank()) {
            _uiState.value = AuthUiState.Error("Mevcut şifre ve yeni şifre boş olamaz")
            return
        }

        Log.d(TAG, "Starting password update process")
        // Captured before Loading replaces it, so the Authenticated state can be rebuilt at the
        // end with the refreshed user and key.
        val stateBeforeUpdate = _uiState.value
        _uiState.value = AuthUiState.Loading
        viewModelScope.launch {
            try {
                val user = repository.getCurrentUser()
                if (user == null) {
                    _uiState.value = AuthUiState.Error("Oturum açık değil")
                    return@launch
                }

                // Get user email
                val email = user.email
                if (email.isNullOrBlank()) {
                    _uiState.value = AuthUiState.Error("Kullanıcı email bilgisi bulunamadı")
                    return@launch
                }


                // Re-authenticate with current password
                try {
                    // A failed reauthentication stops the method before the account password or
                    // any stored entry is touched.
                    repository.reauthenticate(email, currentPassword)
                    Log.d(TAG, "Reauthentication successful for: $email")
                } catch (e: Exception) {
                    Log.e(TAG, "Reauthentication failed: ${e.message}")
                    _uiState.value = AuthUiState.Error("Mevcut şifre doğrulanamadı")
                    return@launch
                }

                // Update password in Firebase
                repository.updatePassword(newPassword)
                Log.d(TAG, "Password updated successfully for: $email")

                // Update encryption key with new password
                try {
                    val oldEncryptionKey = encryptionKey
                    if (oldEncryptionKey == null) {
                        Log.w(TAG, "No master key found, skipping password re-encryption")
                    } else if (oldEncryptionKey != SecurityUtil.deriveKeyFromPassword(currentPassword)) {
                        // A separate master password keys the vault; the account password does not
                        Log.d(TAG, "Separate master password in use, skipping password re-encryption")
                    } else {
                        // For example, after sign-up with password "old" and a blank master
                        // password, encryptionKey equals the key from "old". Changing to "new"
                        // re-encrypts every entry under the key from "new". With a separate master
                        // password the equality check fails and the vault is left alone.
                        val newEncryptionKey = SecurityUtil.deriveKeyFromPassword(newPassword)
                        val passwordRepository = PasswordRepository()
                        
                        // Re-encrypt all passwords with new key
                        val passwords = passwordRepository.getPasswords(user.uid)
                        Log.d(TAG, "Retrieved ${passwords.size} passwords for re-encryption after password change")
                        var successCount = 0
                        
                        // Every entry is re-encrypted before any is stored: one that fails ends the
                        // re-encryption with the entries and the key as they were.
                        val updatedPasswords = passwords.map { password ->
                            try {
                                // Decrypt with old key
                                val decrypted = SecurityUtil.decrypt(password.password, oldEncryptionKey)
                                // Encrypt with new key
                                val reEncrypted = SecurityUtil.encrypt(decrypted, newEncryptionKey)
                                
                                password.copy(password = reEncrypted)
                            } catch (e: Exception) {
                                Log.e(TAG, "Failed to re-encrypt password ${password.id}: ${e.message}")
                                throw e
                            }
                        }
                        // Writes start only after map has finished for every entry. The in-memory
                        // key and the stored copy switch only after all writes return.
                        updatedPasswords.forEach { updatedPassword ->
                            passwordRepository.updatePassword(user.uid, updatedPassword)
                            successCount++
                        }
                        
                        encryptionKey = newEncryptionKey
                        // The stored master password is replaced only if one already exists for
                        // this uid, so a user who never saved one does not get one saved here.
                        if (masterPasswordManager.hasMasterPassword(user.uid)) masterPasswordManager.saveMasterPassword(user.uid, newPassword)
                        Log.d(TAG, "Successfully re-encrypted $successCount/${passwords.size} passwords with new key")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Password re-encryption failed after password change: ${e.message}", e)
                    // Continue - password was already updated in Firebase
                }

                // Refresh the authenticated state with the current user and key
                if (stateBeforeUpdate is AuthUiState.Authenticated) {
                    val currentKey = encryptionKey
                    if (currentKey != null) {
                        _uiState.value = stateBeforeUpdate.copy(
                            user = repository.getCurrentUser()!!,
                            masterKey = currentKey
                        )
                    } else {
                        _uiState.value = stateBeforeUpdate.copy(
                            user = repository.getCurrentUser()!!
                        )
                    }
                }
                
                Log.d(TAG, "Password update completed successfully")
            } catch (e: Exception) {
                Log.e(TAG, "Password update failed: ${e.message}")
                _uiState.value = AuthUiState.Error(e.message ?: "Şifre güncelleme başarısız oldu")
            }
        }
    }

    /**
     * Replaces the master password. It reauthenticates with the account password, requires a key
     * in memory and derives the new key. It then re-encrypts every entry held by the given
     * repository and publishes Authenticated with the new key. Unlike updatePassword, a
     * re-encryption failure ends in Error rather than being swallowed.
     */
    fun updateMasterPassword(currentPassword: String, newMasterPassword: String, passwordRepository: PasswordRepository) {
        if (currentPassword.isBlank() || newMasterPassword.isBlank()) {
            _uiState.value = AuthUiState.Error("Mevcut şifre ve yeni ana şifre boş olamaz")
            return
        }

        Log.d(TAG, "Starting master password update process")
        _uiState.value = AuthUiState.Loading
        viewModelScope.launch {
            try {
                val user = repository.getCurrentUser()
                if (user == null) {
                    _uiState.value = AuthUiState.Error("Oturum açık değil")
                    return@launch
                }

                // Get user email
                val email = user.email
                if (email.isNullOrBlank()) {
                    _uiState.value = AuthUiState.Error("Kullanıcı email bilgisi bulunamadı")
                    return@launch
                }

                // Re-authenticate with current password
                try {
                    repository.reauthenticate(email, currentPassword)
                    Log.d(TAG, "Reauthentication successful for: $email")
                } catch (e: Exception) {
                    Log.e(TAG, "Reauthentication failed: ${e.message}")
                    _uiState.value = AuthUiState.Error("Mevcut şifre doğrulanamadı")
                    return@launch
                }

                // Get old encryption key
                val oldEncryptionKey = encryptionKey ?: run {
                    _uiState.value = AuthUiState.Error("Mevcut şifreleme anahtarı bulunamadı")
                    return@launch
                }

                // Create new encryption key from new master password
                val newEncryptionKey = SecurityUtil.deriveKeyFromPassword(newMasterPassword)

                // Re-encrypt all passwords with new key
                try {
                    val passwords = passwordRepository.getPasswords(user.uid)
                    Log.d(TAG, "Retrieved ${passwords.size} passwords for re-encryption")
                    var successCount = 0
                    
                    // Every entry is re-encrypted before any is stored: one that fails ends the
                    // change with the entries and the key as they were.
                    val updatedPasswords = passwords.map { password ->
                        try {
                            // Decrypt with old key
                            val decrypted = SecurityUtil.decrypt(password.password, oldEncryptionKey)
                            // Encrypt with new key
                            val reEncrypted = SecurityUtil.encrypt(decrypted, newEncryptionKey)
                            
                            password.copy(password = reEncrypted)
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to re-encrypt password ${password.id}: ${e.message}")
                            throw e
                        }
                    }
                    updatedPasswords.forEach { updatedPassword ->
                        passwordRepository.updatePassword(user.uid, updatedPassword)
                        successCount++
                    }
                    
                    // The key, the stored copy and the state change together, and only after every
                    // write. The stored copy is replaced only if one was already saved for this
                    // uid.
                    encryptionKey = newEncryptionKey
                    if (masterPasswordManager.hasMasterPassword(user.uid)) masterPasswordManager.saveMasterPassword(user.uid, newMasterPassword)
                    _uiState.value = AuthUiState.Authenticated(user, newEncryptionKey)
                    Log.d(TAG, "Master password updated successfully, re-encrypted $successCount/${passwords.size} passwords")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to re-encrypt passwords: ${e.message}")
                    // The message shown is fixed; the underlying cause appears only in the log.
                    _uiState.value = AuthUiState.Error("Şifreleri yeniden şifreleme başarısız oldu")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Master password update failed: ${e.message}")
                _uiState.value = AuthUiState.Error(e.message ?: "Ana şifre güncelleme başarısız oldu")
            }
        }
    }

    /**
     * Sends a reset email to any non-blank address, which need not be the signed-in user's. The
     * confirmation text goes out as the Error message.
     */
    fun resetPassword(email: String) {
        if (email.isBlank()) {
            _uiState.value = AuthUiState.Error("Email adresi boş olamaz")
            return
        }

        Log.d(TAG, "Starting password reset process for email: $email")
        _uiState.value = AuthUiState.Loading
        viewModelScope.launch {
            try {
                repository.sendPasswordResetEmail(email)
                Log.d(TAG, "Password reset email sent successfully to: $email")
                _uiState.value = AuthUiState.Error("Şifre sıfırlama bağlantısı email adresinize gönderildi") // Using Error state to show message
            } catch (e: Exception) {
                Log.e(TAG, "Password reset failed: ${e.message}")
                _uiState.value = AuthUiState.Error(e.message ?: "Şifre sıfırlama işlemi başarısız oldu")
            }
        }
    }

    /**
     * Checks a master password against the stored entries and, if it fits, saves it and publishes
     * Authenticated; the callback then receives the outcome. Only the first entry is tried. If
     * decrypting it throws, the password counts as wrong; if it returns, the password counts as
     * right. With no entries, any password is accepted because nothing can disprove it.
     */
    fun validateAndSaveMasterPassword(
        masterPassword: String,
        passwordRepository: PasswordRepository,
        callback: (success: Boolean, errorMessage: String?) -> Unit
    ) {
        val user = repository.getCurrentUser()
        // With no user, the callback runs synchronously before this method returns and no
        // coroutine starts.
        if (user == null) {
            callback(false, "Kullanıcı oturumu bulunamadı")
            return
        }

        Log.d(TAG, "Validating master password for user: ${user.uid}")
        viewModelScope.launch {
            try {
                // Derive encryption key from master password
                val derivedKey = SecurityUtil.deriveKeyFromPassword(masterPassword)
                
                // Try to get passwords and test decryption
                val passwords = try {
                    // A failure to load entries is reported with its own message and leaves
                    // uiState unchanged, so it is not taken for a wrong password.
                    passwordRepository.getPasswords(user.uid)
                } catch (e: Exception) {
                    Log.e(TAG, "Error getting passwords: ${e.message}", e)
                    callback(false, "Şifreler alınamadı: ${e.message}")
                    return@launch
                }
                
                // If user has passwords, we MUST test decryption
                if (passwords.isNotEmpty()) {
                    Log.d(TAG, "Found ${passwords.size} passwords, validating by decryption")
                    // Test by decrypting the first password
                    val canDecrypt = try {
                        val testPassword = passwords.first()
                        SecurityUtil.decrypt(testPassword.password, derivedKey)
                        // Decryption succeeded - master password is correct
                        Log.d(TAG, "Successfully decrypted password - master password is CORRECT")
                        true
                    } catch (e: Exception) {
                        // Decryption failed - master password is wrong
                        Log.e(TAG, "Failed to decrypt password - master password is WRONG: ${e.message}", e)
                        false
                    }
                    if (canDecrypt) {
                        Log.d(TAG, "Master password validated successfully")
                        // Password is correct, save it
                        val saved = masterPasswordManager.saveMasterPassword(user.uid, masterPassword)
                        if (saved) {
                            encryptionKey = derivedKey
                            _uiState.value = AuthUiState.Authenticated(user, encryptionKey!!)
                            // Small delay to ensure UI updates
                            delay(50)
                            // The callback runs 50 ms after Authenticated is published, so that
                            // state is already current when the caller learns of success.
                            callback(true, null)
                        } else {
                            callback(false, "Ana şifre kaydedilemedi")
                        }
                    } else {
                        // Password is incorrect - cannot decrypt
                        Log.e(TAG, "Master password is INCORRECT - cannot decrypt passwords")
                        callback(false, "Yanlış ana şifre. Şifreler bu ana şifre ile çözülemiyor. Lütfen doğru ana şifreyi girin.")
                    }
                } else {
                    // For example, an account with zero entries accepts "anything" as its master
                    // password. That value then keys every entry saved later and becomes the one
                    // later validations must match.
                    Log.d(TAG, "No passwords found, accepting any master password")
                    // No passwords yet, accept any password
                    val saved = masterPasswordManager.saveMasterPassword(user.uid, masterPassword)
                    if (saved) {
                        encryptionKey = derivedKey
                        _uiState.value = AuthUiState.Authenticated(user, encryptionKey!!)
                        // Small delay to ensure UI updates
                        delay(50)
                        callback(true, null)
                    } else {
                        callback(false, "Ana şifre kaydedilemedi")
                    }
                }
            } catch (e: Exception) {
                // Covers failures from key derivation or saving. Only the callback learns of them;
                // uiState is not changed here.
                Log.e(TAG, "Error validating master password: ${e.message}", e)
                callback(false, "Bir hata oluştu: ${e.message}")
            }
        }
    }

    /**
     * Suspending form of validateAndSaveMasterPassword for callers that await the outcome. The
     * user is the one already signed in, so email and password are not used.
     */
    suspend fun authenticateWithMasterPassword(
        email: String,
        password: String?,
        masterPassword: String
    ): Result<Unit> {
        // Turns the callback into a suspend call: the callback completes the deferred, which is
        // awaited below. With no signed-in user, the callback completes it before await, so await
        // returns the failure at once.
        val outcome = CompletableDeferred<Result<Unit>>()
        // Every failing callback in validateAndSaveMasterPassword passes a message, so the failure
        // Exception always carries text.
        validateAndSaveMasterPassword(masterPassword, PasswordRepository()) { success, errorMessage ->
            outcome.complete(if (success) Result.success(Unit) else Result.failure(Exception(errorMessage)))
        }
        return outcome.await()
    }

    /**
     * After reauthenticating, deletes the stored entries, the stored master password and then the
     * account, reporting through both the callback and uiState. Only reauthentication and account
     * deletion stop the process. Failures while deleting entries or the stored password are logged
     * and deletion continues.
     */
    fun deleteAccount(
        currentPassword: String,
        passwordRepository: PasswordRepository,
        callback: (success: Boolean, errorMessage: String?) -> Unit
    ) {
        val user = repository.getCurrentUser()
        // These early failures report only through the callback and leave uiState untouched,
        // because Loading has not been set yet.
        if (user == null) {
            callback(false, "Kullanıcı oturumu bulunamadı")
            return
        }

        val email = user.email
        if (email.isNullOrBlank()) {
            callback(false, "Kullanıcı email bilgisi bulunamadı")
            return
        }


        Log.d(TAG, "Starting account deletion process for user: ${user.uid}")
        _uiState.value = AuthUiState.Loading
        viewModelScope.launch {
            try {
                // Re-authenticate with current password to verify the account
                try {
                    repository.reauthenticate(email, currentPassword)
                    Log.d(TAG, "Reauthentication successful for account deletion")
                } catch (e: Exception) {
                    Log.e(TAG, "Reauthentication failed: ${e.message}")
                    _uiState.value = AuthUiState.Error("Şifre doğrulanamadı")
                    callback(false, "Şifre doğrulanamadı. Lütfen doğru şifrenizi girin.")
                    return@launch
                }

                // Delete all user passwords
                try {
                    passwordRepository.deleteAllPasswords(user.uid)
                    Log.d(TAG, "All passwords deleted for user: ${user.uid}")
                } catch (e: Exception) {
                    Log.e(TAG, "Error deleting passwords: ${e.message}")
                    // Continue with account deletion even if passwords deletion fails
                }

                // Delete master password from secure storage
                try {
                    masterPasswordManager.deleteMasterPassword(user.uid)
                    Log.d(TAG, "Master password deleted from secure storage")
                } catch (e: Exception) {
                    Log.e(TAG, "Error deleting master password: ${e.message}")
                }

                // Delete the user account from Firebase Authentication
                try {
                    // A failure here sets Error and returns, so encryptionKey is kept and the
                    // state never reaches NotAuthenticated.
                    repository.deleteAccount()
                    Log.d(TAG, "Account deleted from Firebase Authentication")
                } catch (e: Exception) {
                    Log.e(TAG, "Error deleting account: ${e.message}")
                    _uiState.value = AuthUiState.Error("Hesap silinemedi: ${e.message}")
                    callback(false, "Hesap silinemedi: ${e.message}")
                    return@launch
                }

                // Clear encryption key
                encryptionKey = null

                // Update UI state to NotAuthenticated
                _uiState.value = AuthUiState.NotAuthenticated

                Log.d(TAG, "Account deletion completed successfully")
                // The callback runs after NotAuthenticated is published, so the signed-out state
                // is current when the caller is told of success.
                callback(true, null)
            } catch (e: Exception) {
                // Any other exception sets Error and informs the callback; both carry the same
                // text built from the exception message.
                Log.e(TAG, "Account deletion failed: ${e.message}")
                _uiState.value = AuthUiState.Error("Hesap silme işlemi başarısız oldu: ${e.message}")
                callback(false, "Hesap silme işlemi başarısız oldu: ${e.message}")
            }
        }
    }
}
