/*
 * Models the password list as loading, loaded or failed; Success carries the entries and a search
 * query that defaults to empty.
 */
package com.velnoto.fortikey.viewmodel

import com.velnoto.fortikey.model.PasswordEntry

sealed class PasswordUiState {
    object Loading : PasswordUiState()
    data class Success(val passwords: List<PasswordEntry>, val searchQuery: String = "") : PasswordUiState()
    data class Error(val message: String) : PasswordUiState()
}
