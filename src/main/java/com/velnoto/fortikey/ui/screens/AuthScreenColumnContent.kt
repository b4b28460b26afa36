/*
 * Draws the FortiKey sign-in and sign-up form as one Compose column, and keeps no state of its
 * own: every value it shows or edits lives in a MutableState holder passed in by the caller. Text
 * fields write into email, password and masterPassword. The keyboard Done actions and the main
 * button check for blank input and then call authViewModel.signIn or signUp. isSignUp decides
 * which fields, labels and links appear. errorMessage and shouldShowLoginSuggestion drive the
 * error card and its switch-to-login button, and the reset link only raises
 * showPasswordResetDialog for the caller to act on.
 */
package com.velnoto.fortikey.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnoto.fortikey.viewmodel.AuthViewModel

/**
 * Content of the AuthScreen card.
 * It encapsulates the UI for the form, buttons, and mode toggle.
 */
class AuthScreenColumnContent(
    private val keyboardController: SoftwareKeyboardController?,
    private val authViewModel: AuthViewModel,
    private val isSignUp: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val shouldShowLoginSuggestion: MutableState<Boolean>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val passwordVisible: MutableState<Boolean>,
    private val masterPassword: MutableState<String>,
    private val masterPasswordVisible: MutableState<Boolean>,
    private val showPasswordResetDialog: MutableState<Boolean>
) {
    /**
     * Declared as an invoke operator, so a caller runs it as instance() inside a composition. Each
     * .value read below subscribes this body to that holder, so changing any holder, from here or
     * from the caller, recomposes the form.
     */
    @Composable
    operator fun invoke() {
        // Column with a fixed fillMaxWidth and padding
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Header - app name and title
            Text(
                text = "FortiKey",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(8.dp))

            // Reading isSignUp here makes the title flip as soon as the mode toggle or the login
            // suggestion button changes it.
            Text(
                text = if (isSignUp.value) "Yeni Hesap Oluştur" else "Hoş Geldiniz",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Error or suggestion box
            if (errorMessage.value != null) {
                // Error card
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            vertical = 8.dp
                        ),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer
                    ),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    // MutableState.value is an interface property, so Kotlin cannot smart-cast it
                    // after the null check above, and the elvis gives Text the non-null String it
                    // needs.
                    Text(
                        text = errorMessage.value ?: "",
                    )
                }

                // "Log in" button when a login suggestion is shown in sign-up mode
                if (shouldShowLoginSuggestion.value && isSignUp.value) {
                    // Shown only when an error is present, the suggestion flag is set and the form
                    // is in sign-up mode. Clicking it switches to sign-in and clears both the
                    // error and the flag, so the whole card disappears. The typed email and
                    // password stay in place.
                    Button(
                        onClick = {
                            isSignUp.value = false
                            errorMessage.value = null
                            shouldShowLoginSuggestion.value = false
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                vertical = 8.dp
                            ),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.secondary
                        )
                    ) {
                        Text("Giriş Yap")
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Focus requesters for field navigation
            val emailFocusRequester = remember { FocusRequester() }
            // The FocusRequesters are remembered without keys, so the same instances survive
            // recomposition. requestFocus only works on a requester already attached through
            // Modifier.focusRequester to a composed field.
            val passwordFocusRequester = remember { FocusRequester() }
            // This requester is attached only while the master password field is composed, in
            // sign-up mode. onPasswordNext requests it only when isSignUp is true, which keeps the
            // call paired with an attached field.
            val masterPasswordFocusRequester = remember { FocusRequester() }

            // Email Field
            CustomTextField(
                value = email.value,
                onValueChange = { newValue -> email.value = newValue },
                label = "Email",
                placeholder = "Email adresinizi girin",
                leadingIcon = Icons.Default.Email,
                modifier = Modifier.focusRequester(emailFocusRequester),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Next
                ),
                keyboardActions = KeyboardActions(
                    onNext = {
                        passwordFocusRequester.requestFocus()
                    }
                )
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Password field
            val onPasswordDone: (String) -> Unit = remember(keyboardController, authViewModel) {
                {
                    // Keyed only on the keyboard controller and the view model: the lambda reads
                    // the state holders when it runs, so it sees the current email, password and
                    // mode without being rebuilt. The String parameter is ignored, and the call
                    // sites pass "".
                    keyboardController?.hide()
                    // Sign-up is submitted from the master password field, so Done on this field
                    // submits only in sign-in mode, with the main button's blank check.
                    if (!isSignUp.value) {
                        errorMessage.value = null
                        if (email.value.isBlank() || password.value.isBlank()) {
                            errorMessage.value = "Email ve şifre boş bırakılamaz"
                        } else {
                            // The account password is passed twice, as the login password and as
                            // the master password, the same as in the main button's sign-in
                            // branch.
                            authViewModel.signIn(
                                email.value,
                                password.value,
                                password.value // Use login password as master password
                            )
                        }
                    }
                }
            }

            // The field's imeAction is Next only in sign-up mode, so onNext normally fires there
            // and moves focus to the master password. The else branch only hides the keyboard.
            val onPasswordNext: (String) -> Unit = remember(keyboardController) {
                {
                    if (isSignUp.value) {
                        masterPasswordFocusRequester.requestFocus()
                    } else {
                        keyboardController?.hide()
                    }
                }
            }

            // The imeAction switches with the mode, so this one field ends the form in sign-in
            // mode and hands off to the master password in sign-up mode.
            CustomTextField(
                value = password.value,
                onValueChange = remember { { newValue: String -> password.value = newValue } },
                label = "Şifre",
                placeholder = "Şifrenizi girin",
                leadingIcon = Icons.Default.Lock,
                modifier = Modifier.focusRequester(passwordFocusRequester),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = if (isSignUp.value) ImeAction.Next else ImeAction.Done
                ),
                keyboardActions = KeyboardActions(
                    onNext = {
                        onPasswordNext("")
                    },
                    onDone = {
                        onPasswordDone("")
                    }
                ),
                isPassword = true,
                passwordVisible = passwordVisible.value,
                onPasswordVisibilityChange = remember {
                    {
                        // Flips only this field's visibility flag. masterPasswordVisible is
                        // separate, so each field is revealed on its own.
                        passwordVisible.value = !passwordVisible.value
                    }
                }
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Master password (only in signup mode)
            if (isSignUp.value) {
                // It is remembered inside the sign-up branch, so this lambda leaves the
                // composition when the mode switches to sign-in and is created again on return.
                // Its checks mirror the main button's sign-up path.
                val onMasterPasswordDone: (String) -> Unit = remember(keyboardController, authViewModel) {
                    {
                        keyboardController?.hide()
                        // As the main button: the blank check, and a blank master password falls
                        // back to the login password.
                        errorMessage.value = null
                        if (email.value.isBlank() || password.value.isBlank()) {
                            errorMessage.value = "Email ve şifre boş bırakılamaz"
                        } else {
                            // The fallback is written back into the masterPassword state, not into
                            // a local. For example, with password "abc123" and an empty master
                            // field, the field then holds "abc123", and signUp receives "abc123"
                            // twice.
                            if (masterPassword.value.isBlank()) masterPassword.value = password.value
                            authViewModel.signUp(email.value, password.value, masterPassword.value)
                        }
                    }
                }

                CustomTextField(
                    value = masterPassword.value,
                    onValueChange = remember { { newValue: String -> masterPassword.value = newValue } },
                    label = "Ana Şifre",
                    placeholder = "Ana şifre oluşturun",
                    leadingIcon = Icons.Default.Lock,
                    modifier = Modifier.focusRequester(masterPasswordFocusRequester),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            onMasterPasswordDone("")
                        }
                    ),
                    isPassword = true,
                    passwordVisible = masterPasswordVisible.value,
                    onPasswordVisibilityChange = remember {
                        {
                            masterPasswordVisible.value = !masterPasswordVisible.value
                        }
                    }
                )

                Spacer(modifier = Modifier.height(8.dp))

                // The warning is inside the sign-up branch, so it appears only next to the master
                // password field.
                Text(
                    text = "Bu ana şifre verilerinizi şifrelemek için kullanılacaktır. Unutmayınız!",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            Spacer(modifier = Modifier.height(32.dp))

            // Main action button
            Button(
                onClick = {
                    keyboardController?.hide()
                    errorMessage.value = null

                    if (email.value.isNotBlank() && password.value.isNotBlank()) {
                        // This branch is reached only after both the email and password pass the
                        // blank check. The error is cleared first, so a message left from an
                        // earlier attempt disappears on each new submit.
                        if (isSignUp.value) {
                            // Fall back to the login password when no master password is given
                            if (masterPassword.value.isBlank()) {
                                // Same write-back as the keyboard path: after a sign-up with an
                                // empty master field, that field shows the login password. The
                                // value stays there if the user toggles modes.
                                masterPassword.value = password.value
                            }
                            authViewModel.signUp(email.value, password.value, masterPassword.value)
                        } else {
                            // For normal login use the account password as master password
                            authViewModel.signIn(
                                email.value,
                                password.value,
                                password.value // Use login password as master password
                            )
                        }
                    } else {
                        // Only the error text is set here. shouldShowLoginSuggestion is left
                        // unchanged, so the login button shows with this card only if the flag was
                        // already true.
                        errorMessage.value = "Email ve şifre boş bırakılamaz"
                    }
                },
                modifier = Modifier
                    .fillMaxWidth(),
                shape = RoundedCornerShape(8.dp)
            ) {
                // The label follows isSignUp, matching which view model call the click makes.
                Text(if (isSignUp.value) "Kaydı Ol" else "Giriş Yap")
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Mode toggle
            val onToggleMode = remember {
                {
                    // The mode flip clears the error and the suggestion flag but keeps email,
                    // password and master password. A master password typed in sign-up mode stays
                    // in its state while sign-in ignores it.
                    isSignUp.value = !isSignUp.value
                    errorMessage.value = null
                    shouldShowLoginSuggestion.value = false
                }
            }

            TextButton(
                onClick = onToggleMode
            ) {
                // The prompt names the mode the button switches to, and it flips together with the
                // title and the main button label.
                Text(if (isSignUp.value) "Hesabınız var mı?" else "Hesabınız yok mu?")
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Password reset link
            if (!isSignUp.value) {
                // It only sets the dialog flag. Showing the dialog, and anything a reset does, is
                // left to whoever observes showPasswordResetDialog.
                val onPasswordReset = remember {
                    {
                        showPasswordResetDialog.value = true
                    }
                }
                TextButton(
                    onClick = onPasswordReset
                ) {
                    // The link is composed only in sign-in mode, so sign-up mode offers no reset
                    // entry.
                    Text("Şifremi unuttum")
                }
            }
        }
    }
}
