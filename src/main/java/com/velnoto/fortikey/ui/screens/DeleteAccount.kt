/*
 * Starts account deletion by setting the loading flag and passing the password and a new
 * repository to the view model. Its callback then navigates back on success or shows the error in
 * a snackbar.
 */
package com.velnoto.fortikey.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.velnoto.fortikey.repository.PasswordRepository
import com.velnoto.fortikey.viewmodel.AuthViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.runAccountDeletion(model: AuthViewModel, password: String, isLoading: MutableState<Boolean>, onNavigateBack: () -> Unit, snackbarHostState: SnackbarHostState) {
    isLoading.value = true
    val passwordRepository = PasswordRepository()
    model.deleteAccount(password, passwordRepository) { success: Boolean, msg: String? ->
        isLoading.value = false
        // Loading is cleared before branching, so it resets on both outcomes.
        if (success) {
            onNavigateBack()
            return@deleteAccount
        }
        // showSnackbar suspends, so it runs in a coroutine launched on the receiver scope. A null
        // message falls back to a fixed text.
        launch {
            snackbarHostState.showSnackbar(msg ?: "Hesap silinemedi")
        }
    }
}
