/*
 * Keeps the password list screen's state in a StateFlow and runs its list loads and its add,
 * update and delete calls in viewModelScope. The signed-in user's id is read once at construction.
 * If it is present the list loads at once; otherwise the state becomes Error. Each add, update or
 * delete writes through PasswordRepository and then calls loadPasswords, which sets Loading,
 * caches the fetched list in lastLoadedPasswords and publishes Success with any search query
 * applied again. updateSearch filters that cached list without fetching. The suspend helpers
 * return their results directly and leave uiState alone.
 */
package com.velnoto.fortikey.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.velnoto.fortikey.model.PasswordEntry
import com.velnoto.fortikey.repository.PasswordRepository
import com.velnoto.fortikey.util.SecurityUtil
import java.io.IOException
import javax.crypto.SecretKey
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * One instance works for the single user id captured in init, whatever userId arguments the
 * mutation methods receive.
 */
class PasswordViewModel(private val repository: PasswordRepository) : ViewModel() {

    private val TAG = "PasswordViewModel"
    /**
     * Starts as Loading so observers have a defined value before init chooses between a load and
     * an error.
     */
    private val _uiState = MutableStateFlow<PasswordUiState>(PasswordUiState.Loading)
    val uiState: StateFlow<PasswordUiState> = _uiState.asStateFlow()
    
    /**
     * Holds the unfiltered result of the latest successful load, from the first attempt or the
     * retry. Searches filter from this list, not from the previously shown one.
     */
    private var lastLoadedPasswords: List<PasswordEntry> = emptyList()
    /**
     * Assigned only in init. A user who signs in after this view model is built is not picked up,
     * and loadPasswords keeps reporting the not-authenticated error.
     */
    private var userId: String? = null
    
    init {
        userId = FirebaseAuth.getInstance().currentUser?.uid
        
        if (userId != null) {
            loadPasswords()
        } else {
            _uiState.value = PasswordUiState.Error("User not authenticated")
            Log.e(TAG, "User not authenticated")
        }
    }

    /**
     * Load passwords for the current user
     */
    fun loadPasswords() {
        // Copied into a local because a var property cannot be smart-cast after the null check.
        val currentUserId = userId
        if (currentUserId == null) {
            _uiState.value = PasswordUiState.Error("User not authenticated")
            Log.e(TAG, "Cannot load passwords: User not authenticated")
            return
        }
        
        Log.d(TAG, "Loading passwords for user: $currentUserId")
        // The search in force is kept across the reload
        val currentSearchQuery = ((_uiState.value as? PasswordUiState.Success)?.searchQuery ?: "")
        
        // Show loading state
        _uiState.value = PasswordUiState.Loading
        
        // The fetch runs asynchronously, so the call returns right after Loading is set and the
        // outcome arrives through uiState.
        viewModelScope.launch {
            try {
                val passwords = repository.getPasswords(currentUserId)
                Log.d(TAG, "Received password list from repository, size: ${passwords.size}")
                lastLoadedPasswords = passwords
                
                if (passwords.isEmpty()) {
                    Log.d(TAG, "No passwords found for user")
                } else {
                    Log.d(TAG, "Loaded ${passwords.size} passwords. First password title: ${passwords.first().title}")
                }
                
                Log.d(TAG, "Setting UI state to Success with ${passwords.size} passwords")
                // Success is published first with the full list, and updateSearch then replaces it
                // with the filtered one. Example: with query "bank" and 10 entries of which 2
                // match, the flow goes Loading, Success(10), Success(2), and observers may briefly
                // see the 10.
                _uiState.value = PasswordUiState.Success(passwords, currentSearchQuery)
                // Filters the new list by the kept query, as typing it did
                updateSearch(currentSearchQuery)
            } catch (e: Exception) {
                Log.e(TAG, "Error loading passwords: ${e.message}", e)
                // This message stays visible during the one-second wait before an I/O retry, and
                // it remains the final state for any other kind of failure.
                _uiState.value = PasswordUiState.Error("Failed to load passwords: ${e.message}")
                
                // Retry once after an I/O error
                if (e is IOException) {
                    try {
                        delay(1000) // Delay for 1 second
                        val passwords = repository.getPasswords(currentUserId)
                        lastLoadedPasswords = passwords
                        
                        if (passwords.isEmpty()) {
                            Log.d(TAG, "Retry: No passwords found for user")
                        } else {
                            Log.d(TAG, "Retry: Loaded ${passwords.size} passwords")
                        }
                        
                        // The retry takes the same path as the first attempt: it caches the list,
                        // publishes Success and then filters by the kept query.
                        _uiState.value = PasswordUiState.Success(passwords, currentSearchQuery)
                        updateSearch(currentSearchQuery)
                    } catch (retryE: Exception) {
                        Log.e(TAG, "Retry failed: ${retryE.message}", retryE)
                        // Unlike the first failure message, this one leaves out the exception
                        // text.
                        _uiState.value = PasswordUiState.Error("Failed to load passwords after retry")
                    }
                }
            }
        }
    }

    /**
     * Update search filter for passwords
     */
    fun updateSearch(query: String) {
        // The filter applies only in a Success state. While Loading or Error the query is dropped
        // and not stored anywhere.
        val currentState = _uiState.value
        if (currentState is PasswordUiState.Success) {
            // When search is empty, restore the original list
            if (query.isEmpty()) {
                // Only a truly empty query restores the list. A query of one space is not empty
                // and is filtered, so it keeps only entries whose title, username or notes contain
                // a space.
                _uiState.value = PasswordUiState.Success(lastLoadedPasswords, query)
            } else {
                // Filter passwords based on the query
                val filteredPasswords = lastLoadedPasswords.filter {
                    // A case-insensitive substring test on title, username or notes; the password
                    // field is never searched. Example: query "MAIL" keeps a title "Gmail" and
                    // notes "work email" but drops title "Bank" with empty notes.
                    it.title.contains(query, ignoreCase = true) || 
                    it.username.contains(query, ignoreCase = true) ||
                    it.notes.contains(query, ignoreCase = true)
                }
                _uiState.value = PasswordUiState.Success(filteredPasswords, query)
            }
        }
    }

    /**
     * Add a new password
     */
    fun addPassword(userId: String, title: String, username: String, password: String, notes: String, encryptionKey: SecretKey) {
        // Loading appears before encryption starts. It is later replaced by the reload's result or
        // by Error.
        _uiState.value = PasswordUiState.Loading
        viewModelScope.launch {
            try {
                Log.d(TAG, "Adding password with title: $title for user: $userId")
                // The entry built below carries only the encrypted text, and the key is passed to
                // the repository as well.
                val encryptedPassword = SecurityUtil.encrypt(password, encryptionKey)
                val passwordEntry = PasswordEntry(
                    title = title,
                    username = username,
                    password = encryptedPassword, // Store the encrypted password
                    notes = notes
                )
                repository.addPassword(userId, passwordEntry, encryptionKey)
                Log.d(TAG, "Successfully added password with title: $title")
                // Reloads for the userId captured in init, not this method's argument.
                // loadPasswords launches its own coroutine, so this one ends before the new list
                // arrives.
                loadPasswords()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to add password: ${e.message}", e)
                _uiState.value = PasswordUiState.Error("Failed to add password: ${e.message}")
            }
        }
    }

    // Add password to repository
    fun addPassword(userId: String, passwordEntry: PasswordEntry, encryptionKey: SecretKey) {
        _uiState.value = PasswordUiState.Loading
        viewModelScope.launch {
            try {
                // The prefix test below decides the encryption: text starting with "ENC:" is kept
                // unchanged, and anything else goes through SecurityUtil.encrypt.
                Log.d(TAG, "Adding password with title: ${passwordEntry.title} for user: $userId")
                
                // Check if the password is already encrypted
                val encryptedPassword = if (passwordEntry.password.startsWith("ENC:")) {
                    // Already encrypted, don't encrypt again
                    passwordEntry.password
                } else {
                    // Encrypt the password
                    SecurityUtil.encrypt(passwordEntry.password, encryptionKey)
                }
                
                // Create entry with encrypted password
                val encryptedEntry = passwordEntry.copy(password = encryptedPassword)
                // copy keeps the caller's id and every other field and replaces only password.
                repository.addPassword(userId, encryptedEntry, encryptionKey)
                Log.d(TAG, "Successfully added password with title: ${passwordEntry.title}")
                loadPasswords() // Reload passwords after adding
            } catch (e: Exception) {
                Log.e(TAG, "Failed to add password: ${e.message}", e)
                _uiState.value = PasswordUiState.Error("Failed to add password: ${e.message}")
            }
        }
    }

    /**
     * Update an existing password
     */
    fun updatePassword(userId: String, passwordEntry: PasswordEntry, newPassword: String? = null, encryptionKey: SecretKey) {
        // Kotlin picks this overload only when newPassword is given. A three-argument call,
        // positional or with encryptionKey named, resolves to the overload below. Unlike that
        // one, this does not set Loading first.
        viewModelScope.launch {
            try {
                // With newPassword null the entry is written exactly as passed, with no prefix
                // check and no encryption.
                val updatedPasswordEntry = if (newPassword != null) {
                    val encryptedPassword = SecurityUtil.encrypt(newPassword, encryptionKey)
                    passwordEntry.copy(password = encryptedPassword) // Store the encrypted password
                } else {
                    passwordEntry
                }
                repository.updatePassword(userId, updatedPasswordEntry)
                loadPasswords()
            } catch (e: Exception) {
                // The error text is the exception message, and the fixed text is used only when
                // that message is null.
                _uiState.value = PasswordUiState.Error(e.message ?: "Failed to update password")
            }
        }
    }

    // Update password in repository
    fun updatePassword(userId: String, passwordEntry: PasswordEntry, encryptionKey: SecretKey) {
        _uiState.value = PasswordUiState.Loading
        viewModelScope.launch {
            try {
                // Ensure we're not double-encrypting the password
                val finalPasswordEntry = if (!passwordEntry.password.startsWith("ENC:")) {
                    // Password is not already encrypted, so encrypt it
                    val encryptedPassword = SecurityUtil.encrypt(passwordEntry.password, encryptionKey)
                    // Same prefix rule as the entry-taking addPassword, with the condition
                    // reversed.
                    passwordEntry.copy(password = encryptedPassword)
                } else {
                    // Password is already encrypted
                    passwordEntry
                }
                
                // Update the password in the repository
                repository.updatePassword(userId, finalPasswordEntry)
                
                // Reload the password list after a short delay
                delay(300)
                // Loading stays on screen through the 300 ms wait. loadPasswords then sets Loading
                // again and fetches.
                loadPasswords()
                
                // Logged as soon as the reload is launched, before its result arrives.
                Log.d(TAG, "Password updated and data refreshed")
            } catch (e: Exception) {
                _uiState.value = PasswordUiState.Error(e.message ?: "Failed to update password")
            }
        }
    }

    /**
     * Delete a password
     */
    fun deletePassword(userId: String, passwordId: String) {
        // Unlike add and the key-only update, no Loading is set here, so the current list stays
        // visible until the reload replaces it.
        viewModelScope.launch {
            try {
                repository.deletePassword(userId, passwordId)
                loadPasswords()
            } catch (e: Exception) {
                _uiState.value = PasswordUiState.Error(e.message ?: "Failed to delete password")
            }
        }
    }
    
    // Encrypt password; the counterpart of decryptPassword
    fun encryptPassword(password: String, encryptionKey: SecretKey): String {
        // Has no error handling: any exception from SecurityUtil.encrypt reaches the caller,
        // whereas decryptPassword catches its failures.
        return SecurityUtil.encrypt(password, encryptionKey)
    }

    /**
     * Stores an entry whose password is already encrypted and returns its new id, or an empty
     * string when the store fails.
     */
    suspend fun addPassword(userId: String, title: String, username: String, encryptedPassword: String, notes: String): String {
        // This overload neither encrypts nor touches uiState or the cached list. A caller that
        // wants the screen refreshed calls loadPasswords afterwards.
        return try {
            val passwordEntry = PasswordEntry(
                title = title,
                username = username,
                password = encryptedPassword,
                notes = notes
            )
            // Uses the repository's two-argument addPassword, which takes no key, and returns
            // whatever string it yields.
            repository.addPassword(userId, passwordEntry)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to add password: ${e.message}", e)
            ""
        }
    }

    // Decrypt password
    fun decryptPassword(encryptedPassword: String, encryptionKey: SecretKey): String {
        return try {
            // Any exception from decrypt yields the fixed marker text instead of propagating, so
            // callers can detect a failure only by comparing against that text.
            SecurityUtil.decrypt(encryptedPassword, encryptionKey)
        } catch (e: Exception) {
            "**Failed to decrypt**"
        }
    }
    
    // Get a specific password entry by ID
    suspend fun getPassword(userId: String, passwordId: String): PasswordEntry? {
        // Returns null both when no entry exists and when the lookup throws. Only the log tells
        // the two cases apart.
        return try {
            val passwordEntry = repository.getPassword(userId, passwordId)
            Log.d(TAG, "Retrieved password with ID: $passwordId, found: ${passwordEntry != null}")
            passwordEntry
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get password: ${e.message}", e)
            null
        }
    }
}
