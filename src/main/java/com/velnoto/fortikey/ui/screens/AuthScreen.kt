/*
 * Builds the sign-in screen and keeps it in step with the view model's uiState flow. AuthScreen
 * collects that flow, and a LaunchedEffect keyed on each state sets local loading, error,
 * login-suggestion and reset-dialog flags. On Authenticated it posts a delayed navigation callback
 * to the main looper, and the navigating flag keeps that from being posted twice. It passes the
 * form state objects to AuthScreenContent, which can read and write them. It also shows a
 * master-password dialog while the state is MasterPasswordRequired, and a password-reset dialog
 * when showPasswordResetDialog is set. CustomTextField is a stateless outlined field whose masking
 * and visibility toggle are fully controlled by its caller.
 */
package com.velnoto.fortikey.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.velnoto.fortikey.viewmodel.AuthUiState
import com.velnoto.fortikey.viewmodel.AuthViewModel
import kotlinx.coroutines.launch

/**
 * Takes the view model and a navigation callback, and holds all screen-level state in remembered
 * MutableState objects so it survives recomposition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuthScreen(
    onAuthenticated: () -> Unit,
    authViewModel: AuthViewModel
) {
    // Shared by the error branch of the effect and by the master-password failure path, so every
    // message goes through the one SnackbarHost in the Scaffold.
    val snackbarHostState = remember { SnackbarHostState() }
    // Coroutines launched here live as long as AuthScreen stays in composition, not as long as one
    // run of the LaunchedEffect.
    val coroutineScope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    
    // Form states
    val emailState = remember { mutableStateOf("") }
    // The state object is kept alongside the delegate so the same instance can be handed to
    // AuthScreenContent while code here reads and writes a plain String; errorMessage,
    // shouldShowLoginSuggestion and showPasswordResetDialog use the same pairing.
    var email by emailState
    // These are passed as MutableState objects rather than values, so AuthScreenContent can update
    // them without callbacks.
    val password = remember { mutableStateOf("") }
    val masterPassword = remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    val masterPasswordVisible = remember { mutableStateOf(false) }
    val isSignUp = remember { mutableStateOf(false) }
    // Only the effect below writes this, and it is passed down as a plain Boolean.
    var isLoading by remember { mutableStateOf(false) }
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    val shouldShowLoginSuggestionState = remember { mutableStateOf(false) }
    var shouldShowLoginSuggestion by shouldShowLoginSuggestionState
    val showPasswordResetDialogState = remember { mutableStateOf(false) }
    var showPasswordResetDialog by showPasswordResetDialogState
    // Guard for navigation: it is set the first time Authenticated is handled and cleared on
    // Error, on NotAuthenticated, or when the navigation callback throws.
    var navigating by remember { mutableStateOf(false) }
    // Always call the latest callback without restarting the effect
    val currentOnAuthenticated = rememberUpdatedState(onAuthenticated)
    // Main-thread handler used for the delayed navigation
    val mainHandler = remember { android.os.Handler(android.os.Looper.getMainLooper()) }
    
    // UI state
    val uiState by authViewModel.uiState.collectAsState()
    
    // Auth State değişikliğini dinle
    LaunchedEffect(uiState) {
        // The effect restarts whenever uiState changes to an unequal value, cancelling the
        // previous run; each branch only sets flags, so being cut off part way is harmless.
        android.util.Log.d("AuthScreen", "AUTH STATE: $uiState")
        when (uiState) {
            is AuthUiState.Authenticated -> {
                // User has authenticated - BUT check if we're navigating to prevent duplicate auth events
                if (!navigating) {
                    // Set before posting, so a second Authenticated value arriving within the 300
                    // ms delay takes the else branch instead of queuing another navigation.
                    navigating = true
                    android.util.Log.d("AuthScreen", "AUTHENTICATED: Navigating - first time")
                    isLoading = false
                    
                    // Ensure we're posting all handling to the main thread
                    mainHandler.removeCallbacksAndMessages(null) // Clear any pending callbacks
                    
                    // The Handler post runs outside the effect's coroutine, so a restart of the
                    // effect during the 300 ms delay does not cancel navigation; the
                    // removeCallbacksAndMessages call above drops any earlier post from this
                    // handler first.
                    mainHandler.postDelayed({
                        try {
                            android.util.Log.d("AuthScreen", "MAIN HANDLER: Executing navigation callback")
                            // Reading .value at run time calls whichever onAuthenticated the
                            // latest recomposition supplied, even if it changed during the delay.
                            currentOnAuthenticated.value.invoke()
                            android.util.Log.d("AuthScreen", "MAIN HANDLER: Navigation callback completed")
                        } catch (e: Exception) {
                            android.util.Log.e("AuthScreen", "Navigation error", e)
                            // This write happens on the main thread, and the effect only runs
                            // again when uiState changes, so a retry needs a new Authenticated
                            // value.
                            navigating = false // Reset so we can try again
                        }
                    }, 300)
                } else {
                    // Reached when Authenticated is emitted again, for example after a different
                    // state, while a navigation post is still pending.
                    android.util.Log.d("AuthScreen", "AUTHENTICATED: Already navigating, skipping callback")
                }
            }
            
            is AuthUiState.Error -> {
                // Reset navigating flag on errors to allow retry
                navigating = false
                isLoading = false
                // uiState is a delegated property, so Kotlin cannot smart-cast it inside the when
                // branch, and the explicit cast is needed.
                errorMessage = (uiState as AuthUiState.Error).message
                
                // Özel bir hata mesajı kontrolü - "bu e-posta zaten kullanılıyor"
                shouldShowLoginSuggestion = errorMessage?.contains("zaten kullanılıyor", ignoreCase = true) == true
                
                // Hata mesajını snackbar ile göster
                // Taken now: by the time the coroutine runs, uiState may already be another state.
                val errorState = uiState as AuthUiState.Error
                coroutineScope.launch {
                    // This runs in the remembered scope rather than the effect's, so the snackbar,
                    // which suspends until dismissed, is not cancelled when uiState changes and
                    // the effect restarts.
                    snackbarHostState.showSnackbar(errorState.message)
                }
                
                // Hata mesajında e-posta zaten kullanılıyor uyarısı varsa, giriş yapma önerisi için hazırla
                shouldShowLoginSuggestion = errorMessage?.contains("zaten kullanılıyor", ignoreCase = true) == true
                
                // Aşırı istek emareleri için şifre sıfırlama seçeneği sun
                if (errorMessage?.contains("kısıtlandı", ignoreCase = true) == true || 
                    errorMessage?.contains("fazla deneme", ignoreCase = true) == true || 
                    errorMessage?.contains("engelle", ignoreCase = true) == true || 
                    errorMessage?.contains("Olağandışı etkinlik", ignoreCase = true) == true) {
                    // Matching is case-insensitive substring search, so a message containing
                    // "fazla deneme" anywhere opens the dialog; this only ever sets the flag to
                    // true, and the dialog's buttons clear it.
                    showPasswordResetDialog = true
                }
            }
            is AuthUiState.Loading -> {
                // Clears the previous error when a new request starts, so a stale message does not
                // stay set during loading.
                isLoading = true
                errorMessage = null
            }
            is AuthUiState.NotAuthenticated -> {
                // Also clears navigating, so that signing out and back in can navigate again.
                isLoading = false
                // Reset navigation flag on sign out to allow new sign in
                navigating = false // Ensure it's false when not authenticated
            }
            is AuthUiState.MasterPasswordRequired -> {
                // Master şifre gerekli, yükleme durumunu kapat
                isLoading = false
            }
        }
    }
    
    // Eğer kullanıcı MasterPasswordRequired durumundaysa
    if (uiState is AuthUiState.MasterPasswordRequired) {
        
        // Captured from the current state; the onConfirm lambda closes over this user, so its
        // email is the one sent for verification.
        val user = (uiState as AuthUiState.MasterPasswordRequired).user
        
        // Master şifre gerekiyorsa, master şifre modalını göster
        var showMasterPasswordDialog by remember { mutableStateOf(true) }
        
        // The flag is remembered inside the if, so once uiState leaves MasterPasswordRequired it
        // is discarded, and the next time that state arrives the dialog opens again.
        if (showMasterPasswordDialog) {
            MasterPasswordDialog(
                onDismiss = {
                    // Master şifre isteği iptal edildiğinde çıkış yap
                    showMasterPasswordDialog = false
                    authViewModel.signOut()
                },
                onConfirm = { enteredMasterPassword ->
                    // Master şifreyi doğrula ve giriş yap
                    coroutineScope.launch {
                        // A null user email becomes an empty string and no account password is
                        // sent; the returned Result hides the dialog on success and keeps it open
                        // on failure, with a snackbar.
                        authViewModel.authenticateWithMasterPassword(
                            email = user.email ?: "",
                            password = null,
                            masterPassword = enteredMasterPassword
                        ).also { result ->
                            result.onFailure { error ->
                                // Master şifre yanlış, hata mesajı göster
                                coroutineScope.launch {
                                    // Launched as its own coroutine so the suspending snackbar
                                    // does not hold up the coroutine that ran the verification;
                                    // the dismiss action lets the user close it early.
                                    snackbarHostState.showSnackbar(
                                        message = "Master şifre doğrulanamadı: ${error.message}",
                                        duration = SnackbarDuration.Short,
                                        withDismissAction = true
                                    )
                                }
                            }.onSuccess {
                                // Master şifre doğru, modal kapanacak
                                showMasterPasswordDialog = false
                            }
                        }
                    }
                }
            )
        }
    }
    
    // Ana ekran
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        AuthScreenContent(
            padding = padding,
            isLoading = isLoading,
            keyboardController = keyboardController,
            authViewModel = authViewModel,
            isSignUp = isSignUp,
            errorMessage = errorMessageState,
            shouldShowLoginSuggestion = shouldShowLoginSuggestionState,
            email = emailState,
            password = password,
            passwordVisible = passwordVisible,
            masterPassword = masterPassword,
            masterPasswordVisible = masterPasswordVisible,
            showPasswordResetDialog = showPasswordResetDialogState
        )
    }

    // Şifre sıfırlama diyaloğu
    if (showPasswordResetDialog) {
        // Seeded once from the screen's email when the dialog first composes; later edits to the
        // main email field do not change it, but the state is dropped on close, so reopening seeds
        // it again.
        var resetEmail by remember { mutableStateOf(email) }
        var resetError by remember { mutableStateOf<String?>(null) }
        
        // Confirming validates the address, calls resetPassword, and closes the dialog straight
        // away without waiting for any outcome; dismissing or cancelling just clears the flag.
        AlertDialog(
            onDismissRequest = { showPasswordResetDialog = false },
            title = { passwordResetTitle() },
            text = {
                Column {
                    Text("Şifrenizi sıfırlamak için email adresinizi girin")
                    
                    Spacer(modifier = Modifier.height(16.dp))
                    
                    OutlinedTextField(
                        value = resetEmail,
                        onValueChange = { 
                            resetEmail = it
                            resetError = null
                        },
                        label = { authFieldLabel() },
                        placeholder = { authFieldPlaceholder() },
                        leadingIcon = { authFieldLeadingIcon() },
                        isError = resetError != null,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Email,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = { keyboardController?.hide() }
                        ),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    
                    // The error text appears only while resetError is non-null; any edit to the
                    // field clears it.
                    resetError?.let { error ->
                        Text(
                            text = error,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(top = 4.dp)
                        )
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = { 
                        if (resetEmail.isBlank()) {
                            // Checks run in order: "   " fails here as blank, while "abc" passes
                            // this check and fails the pattern check below; return@Button leaves
                            // only the onClick lambda, so the dialog stays open.
                            resetError = "Email adresi boş olamaz"
                            return@Button
                        }
                        
                        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(resetEmail).matches()) {
                            // Uses the platform's EMAIL_ADDRESS pattern, and the whole string must
                            // match, not just part of it.
                            resetError = "Geçerli bir email adresi girin"
                            return@Button
                        }
                        
                        authViewModel.resetPassword(resetEmail)
                        showPasswordResetDialog = false
                    }
                ) {
                    resetButtonContent()
                }
            },
            dismissButton = {
                Button(
                    onClick = { showPasswordResetDialog = false },
                    colors = ButtonDefaults.textButtonColors()
                ) {
                    // Uses text-button colours on a filled Button so the cancel action looks
                    // lighter than the confirm action.
                    cancelButtonContent()
                }
            }
        )
    }
}

/**
 * Holds no state of its own: the caller owns value, passwordVisible and the toggle callback, and
 * the field only reflects them.
 */
@Composable
fun CustomTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    leadingIcon: ImageVector,
    modifier: Modifier = Modifier,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    isPassword: Boolean = false,
    passwordVisible: Boolean = false,
    onPasswordVisibilityChange: () -> Unit = {}
) {
    // Masking needs both flags: isPassword=true with passwordVisible=false shows bullets, and any
    // other pair shows plain text; only the display changes, never the value passed to
    // onValueChange.
    val visualTransformation = if (isPassword && !passwordVisible) {
        PasswordVisualTransformation()
    } else {
        VisualTransformation.None
    }
    
    // The same corner radius is passed as the field's shape, so the outline and the container
    // share it.
    val borderRadius = RoundedCornerShape(8.dp)
    
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        leadingIcon = {
            Icon(
                imageVector = leadingIcon,
                contentDescription = null
            )
        },
        trailingIcon = {
            if (isPassword) {
                // The icon only calls the callback; the caller must flip passwordVisible, or the
                // mask never changes.
                IconButton(onClick = onPasswordVisibilityChange) {
                    passwordToggleIcon(passwordVisible)
                }
            }
        },
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        shape = borderRadius,
        colors = TextFieldDefaults.colors(
            focusedTextColor = MaterialTheme.colorScheme.onSurface,
            unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
            focusedContainerColor = MaterialTheme.colorScheme.surface,
            unfocusedContainerColor = MaterialTheme.colorScheme.surface,
            cursorColor = MaterialTheme.colorScheme.primary,
            focusedIndicatorColor = MaterialTheme.colorScheme.outline,
            unfocusedIndicatorColor = MaterialTheme.colorScheme.outlineVariant,
            focusedLabelColor = MaterialTheme.colorScheme.onSurface,
            unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant
        ),
        modifier = modifier.fillMaxWidth()
    )
}
