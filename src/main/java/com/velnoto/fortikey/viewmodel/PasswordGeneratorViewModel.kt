/*
 * Holds the password generator's options in Compose state and makes a new password after each
 * change. Each option lives in a private mutable state behind a read-only getter, so a composable
 * that reads it recomposes when it changes. The init block calls generatePassword once, so a
 * password exists before any input. Each updater writes its option and then calls
 * generatePassword, which passes the current length and four flags to PasswordGenerator and stores
 * the result.
 */
package com.velnoto.fortikey.viewmodel

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

import com.velnoto.fortikey.util.PasswordGenerator

class PasswordGeneratorViewModel : ViewModel() {

    /**
     * Defaults are a length of 12 with all four character sets on.
     */
    private val _passwordLength = mutableStateOf(12)
    val passwordLength: Int
        get() = _passwordLength.value

    private val _includeLowercase = mutableStateOf(true)
    val includeLowercase: Boolean
        get() = _includeLowercase.value

    private val _includeUppercase = mutableStateOf(true)
    val includeUppercase: Boolean
        get() = _includeUppercase.value

    private val _includeDigits = mutableStateOf(true)
    val includeDigits: Boolean
        get() = _includeDigits.value

    private val _includeSpecial = mutableStateOf(true)
    val includeSpecial: Boolean
        get() = _includeSpecial.value

    private val _generatedPassword = mutableStateOf("")
    val generatedPassword: String
        get() = _generatedPassword.value

    init {
        generatePassword()
    }

    fun updatePasswordLength(length: Int) {
        // There is no range check here, so the value reaches PasswordGenerator as given.
        _passwordLength.value = length
        generatePassword()
    }

    fun toggleLowercase() {
        _includeLowercase.value = !_includeLowercase.value
        generatePassword()
    }

    fun toggleUppercase() {
        _includeUppercase.value = !_includeUppercase.value
        generatePassword()
    }

    fun toggleDigits() {
        _includeDigits.value = !_includeDigits.value
        generatePassword()
    }

    fun toggleSpecial() {
        _includeSpecial.value = !_includeSpecial.value
        generatePassword()
    }

    /**
     * Public, so the UI can ask for a fresh password without changing any option.
     */
    fun generatePassword() {
        _generatedPassword.value = PasswordGenerator.generatePassword(
            _passwordLength.value,
            _includeLowercase.value,
            _includeUppercase.value,
            _includeDigits.value,
            _includeSpecial.value
        )
    }
}
