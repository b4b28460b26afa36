package com.velnoto.fortikey.viewmodel

import com.google.firebase.auth.FirebaseUser

import javax.crypto.SecretKey

sealed class AuthUiState {
    object Loading : AuthUiState()
    object NotAuthenticated : AuthUiState()
    // Not a data class: each failure is a new value, so a repeat of the last message still shows.
    class Error(val message: String) : AuthUiState()
    data class MasterPasswordRequired(val user: FirebaseUser) : AuthUiState()
    /**
     * Only this state carries the master key; MasterPasswordRequired has a user but no key yet.
     */
    data class Authenticated(val user: FirebaseUser, val masterKey: SecretKey) : AuthUiState()
}
