/*
 * Builds PasswordViewModel for a ViewModelProvider and gives each new instance its own
 * PasswordRepository. Any other requested class is rejected with IllegalArgumentException.
 */
package com.velnoto.fortikey.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.velnoto.fortikey.repository.PasswordRepository

class PasswordViewModelFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(PasswordViewModel::class.java)) {
            // The unchecked cast holds because modelClass is a supertype of PasswordViewModel.
            return PasswordViewModel(PasswordRepository()) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
