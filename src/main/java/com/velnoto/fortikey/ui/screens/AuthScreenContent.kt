/*
 * Holds the auth screen's body and small composables that each emit one Text or Icon.
 * AuthScreenContent centres a Box, puts a scrolling card holding the form inside it, and stacks a
 * spinner on top while isLoading is true. Every MutableState it gets is passed on as the same
 * object, so edits made inside the form land in the caller's state. The one-line helpers take no
 * arguments, so a caller can drop them straight into Material slots such as a dialog title or a
 * field label.
 */
package com.velnoto.fortikey.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.velnoto.fortikey.viewmodel.AuthViewModel

/**
 * Body of AuthScreen inside its Scaffold: the form card and, while a request runs, a progress
 * indicator over it. The states are AuthScreen's own, so the card and the screen read and write
 * the same values.
 */
@Composable
fun AuthScreenContent(
    padding: PaddingValues,
    isLoading: Boolean,
    keyboardController: SoftwareKeyboardController?,
    authViewModel: AuthViewModel,
    isSignUp: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    shouldShowLoginSuggestion: MutableState<Boolean>,
    email: MutableState<String>,
    password: MutableState<String>,
    passwordVisible: MutableState<Boolean>,
    masterPassword: MutableState<String>,
    masterPasswordVisible: MutableState<Boolean>,
    showPasswordResetDialog: MutableState<Boolean>
) {
    // A Box stacks its children in order, so the spinner added after the card draws over it, both
    // centred by contentAlignment.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
        contentAlignment = Alignment.Center
    ) {
        // The card scrolls, so the sign-up form stays reachable on short screens
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            shape = RoundedCornerShape(16.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
        ) {
            // AuthScreenColumnContent returns a function, which the trailing () calls at once
            // inside the card's content lambda; its parameters are the same state objects this
            // function received.
            AuthScreenColumnContent(
                keyboardController = keyboardController,
                authViewModel = authViewModel,
                isSignUp = isSignUp,
                errorMessage = errorMessage,
                shouldShowLoginSuggestion = shouldShowLoginSuggestion,
                email = email,
                password = password,
                passwordVisible = passwordVisible,
                masterPassword = masterPassword,
                masterPasswordVisible = masterPasswordVisible,
                showPasswordResetDialog = showPasswordResetDialog
            )()
        }

        // isLoading is a plain value, so the spinner appears and disappears on the caller's
        // recompositions; the card stays composed beneath it either way.
        if (isLoading) {
            CircularProgressIndicator()
        }
    }
}

/**
 * Eye icon of CustomTextField's trailing button. It names what a tap will do: a hidden password
 * offers showing, a visible one hiding.
 */
@Composable
fun passwordToggleIcon(passwordVisible: Boolean) {
    // Destructuring one Pair chooses icon and label together, so they always match; for example,
    // passwordVisible = true yields VisibilityOff with "Şifreyi Gizle".
    val (icon, description) = if (passwordVisible) Pair(Icons.Default.VisibilityOff, "Şifreyi Gizle") else Pair(Icons.Default.Visibility, "Şifreyi Göster")
    // The description is read by accessibility services, which is why this icon gets one while
    // decorative icons here pass null.
    Icon(imageVector = icon, contentDescription = description)
}

// Pieces of the password reset dialog in AuthScreen
@Composable
fun passwordResetTitle() = Text("Şifre Sıfırlama")

/**
 * Label of the reset dialog's email field; it is also what a screen reader announces for the
 * field.
 */
@Composable
fun authFieldLabel() = Text("Email")

@Composable
fun authFieldPlaceholder() = Text("Email adresinizi girin")

/**
 * Decorative icon with a null description, since the label beside it already names the field.
 */
@Composable
fun authFieldLeadingIcon() = Icon(imageVector = Icons.Default.Email, contentDescription = null)

@Composable
fun resetButtonContent() = Text("Gönder")

@Composable
fun cancelButtonContent() = Text("İptal")
