package com.velnoto.fortikey.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.FirebaseUser
import com.velnoto.fortikey.viewmodel.AuthViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Screen body used as a content lambda that receives the host's inner padding. All state is
 * hoisted: every MutableState comes from the caller and is read and written here, so values last
 * only as long as the caller keeps them.
 */
private class UserProfileScreen4(
    private val scope: CoroutineScope,
    private val authViewModel: AuthViewModel,
    private val context: Context,
    private val user: FirebaseUser,
    private val currentPassword: MutableState<String>,
    private val currentPasswordVisible: MutableState<Boolean>,
    private val newPassword: MutableState<String>,
    private val newPasswordVisible: MutableState<Boolean>,
    private val confirmNewPassword: MutableState<String>,
    private val confirmNewPasswordVisible: MutableState<Boolean>,
    private val newMasterPassword: MutableState<String>,
    private val masterPasswordVisible: MutableState<Boolean>,
    private val confirmMasterPassword: MutableState<String>,
    private val confirmMasterPasswordVisible: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState,
    private val isLoading: MutableState<Boolean>,
    private val isSuccess: MutableState<Boolean>,
    private val showAboutDialog: MutableState<Boolean>,
    private val showPrivacyDialog: MutableState<Boolean>,
    private val showDeleteAccountDialog: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(innerPadding: PaddingValues) {
        // Modifier order matters here. Both paddings come before verticalScroll, so the insets and
        // the 16dp margin stay fixed and only the content inside them scrolls. spacedBy adds 16dp
        // between every child, on top of any Spacer or Divider padding.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                ),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
            ) {
                userInfoCard(user)
            }
            // Its 8dp vertical padding plus the 16dp column spacing gives 24dp above and below the
            // line.
            Divider(modifier = Modifier.padding(vertical = 8.dp))
            Text(
                text = "Şifre Değiştirme",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.fillMaxWidth()
            )
            // Rebuilt on every recomposition from the visibility flag given to the trailing icon.
            // When the flag is false the text is masked.
            val currentPasswordVisualTransformation = if (currentPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation()
            val currentPasswordKeyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Next
            )
            // Typing only writes currentPassword. Nothing is checked until the button is pressed.
            OutlinedTextField(
                value = currentPassword.value,
                onValueChange = { currentPassword.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { currentPasswordLabel() },
                placeholder = { currentPasswordPlaceholder() },
                leadingIcon = { currentPasswordLeadingIcon() },
                trailingIcon = { passwordVisibilityIcon(currentPasswordVisible) },
                visualTransformation = currentPasswordVisualTransformation,
                keyboardOptions = currentPasswordKeyboardOptions,
                singleLine = true,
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
                )
            )
            val newPasswordVisualTransformation = if (newPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation()
            val newPasswordKeyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Next
            )
            OutlinedTextField(
                value = newPassword.value,
                onValueChange = { newPassword.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { newPasswordLabel() },
                placeholder = { newPasswordPlaceholder() },
                leadingIcon = { newPasswordLeadingIcon() },
                trailingIcon = { passwordVisibilityIcon(newPasswordVisible) },
                visualTransformation = newPasswordVisualTransformation,
                keyboardOptions = newPasswordKeyboardOptions,
                singleLine = true,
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
                )
            )
            val confirmNewPasswordVisualTransformation = if (confirmNewPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation()
            val confirmNewPasswordKeyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Next
            )
            OutlinedTextField(
                value = confirmNewPassword.value,
                onValueChange = { confirmNewPassword.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { confirmNewPasswordLabel() },
                placeholder = { confirmNewPasswordPlaceholder() },
                leadingIcon = { confirmNewPasswordLeadingIcon() },
                trailingIcon = { passwordVisibilityIcon(confirmNewPasswordVisible) },
                visualTransformation = confirmNewPasswordVisualTransformation,
                keyboardOptions = confirmNewPasswordKeyboardOptions,
                singleLine = true,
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
                )
            )
            Divider(modifier = Modifier.padding(vertical = 8.dp))
            Text(
                text = "Ana Şifre Değiştirme",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.fillMaxWidth()
            )
            Text(
                text = "Ana şifre, parolalarınızı şifrelemek için kullanılır. Değiştirirseniz, tüm parolalarınız yeniden şifrelenecektir.",
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
            // The master pair is independent of the account-password pair. Either or both may be
            // filled, and the current account password is still required.
            val masterPasswordVisualTransformation = if (masterPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation()
            val masterPasswordKeyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Next
            )
            OutlinedTextField(
                value = newMasterPassword.value,
                onValueChange = { newMasterPassword.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { newMasterPasswordLabel() },
                placeholder = { newMasterPasswordPlaceholder() },
                leadingIcon = { newMasterPasswordLeadingIcon() },
                trailingIcon = { passwordVisibilityIcon(masterPasswordVisible) },
                visualTransformation = masterPasswordVisualTransformation,
                keyboardOptions = masterPasswordKeyboardOptions,
                singleLine = true,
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
                )
            )
            // Done instead of Next, because this is the last field in the form.
            val confirmMasterPasswordVisualTransformation = if (confirmMasterPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation()
            val confirmMasterPasswordKeyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done
            )
            OutlinedTextField(
                value = confirmMasterPassword.value,
                onValueChange = { confirmMasterPassword.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { confirmMasterPasswordLabel() },
                placeholder = { confirmMasterPasswordPlaceholder() },
                leadingIcon = { confirmMasterPasswordLeadingIcon() },
                trailingIcon = { passwordVisibilityIcon(confirmMasterPasswordVisible) },
                visualTransformation = confirmMasterPasswordVisualTransformation,
                keyboardOptions = confirmMasterPasswordKeyboardOptions,
                singleLine = true,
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
                )
            )
            Button(
                onClick = {
                    // Validate the inputs first; each failure only shows a snackbar message
                    if (currentPassword.value.isBlank()) {
                        // onClick is not a suspending lambda, so the snackbar call is launched on
                        // the screen scope and the handler returns at once.
                        scope.launch {
                            showCurrentPasswordBlankError(snackbarHostState)
                        }
                        // return@Button leaves only the onClick lambda handed to Button, not
                        // invoke. Later checks are skipped and nothing is set to loading.
                        return@Button
                    }
                    if (newPassword.value.isNotBlank() && newPassword.value != confirmNewPassword.value) {
                        scope.launch {
                            showNewPasswordMismatchError(snackbarHostState)
                        }
                        return@Button
                    }
                    if (newMasterPassword.value.isNotBlank() && newMasterPassword.value != confirmMasterPassword.value) {
                        scope.launch {
                            showMasterPasswordMismatchError(snackbarHostState)
                        }
                        return@Button
                    }
                    if (newPassword.value.isBlank() && newMasterPassword.value.isBlank()) {
                        scope.launch {
                            showNothingToChangeError(snackbarHostState)
                        }
                        return@Button
                    }
                    isLoading.value = true
                    if (newPassword.value.isNotBlank()) {
                        scope.launch {
                            changePassword(
                                authViewModel = authViewModel,
                                context = context,
                                snackbarHostState = snackbarHostState,
                                currentPassword = currentPassword,
                                newPassword = newPassword,
                                isSuccess = isSuccess,
                                confirmNewPassword = confirmNewPassword,
                                isLoading = isLoading
                            )
                        }
                    }
                    if (newMasterPassword.value.isNotBlank()) {
                        scope.launch {
                            changeMasterPassword(
                                authViewModel = authViewModel,
                                context = context,
                                snackbarHostState = snackbarHostState,
                                currentPassword = currentPassword,
                                newMasterPassword = newMasterPassword,
                                isSuccess = isSuccess,
                                confirmMasterPassword = confirmMasterPassword,
                                isLoading = isLoading
                            )
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 16.dp),
                enabled = !isLoading.value
            ) {
                buttonContent(isLoading)
            }
            Divider(modifier = Modifier.padding(vertical = 16.dp))
            Text(
                text = "Uygulama Bilgileri",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.fillMaxWidth()
            )
            // This adds to the column spacing: from the heading to the About button is 16 + 8 + 16
            // = 40dp.
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedButton(
                onClick = { showAboutDialog.value = true },
                modifier = Modifier.fillMaxWidth()
            ) {
                aboutButtonContent()
            }
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedButton(
                onClick = { showPrivacyDialog.value = true },
                modifier = Modifier.fillMaxWidth()
            ) {
                privacyButtonContent()
            }
            // Together with the Divider's padding and the column spacing, this gives a gap of 16 +
            // 16 + 16 + 16 = 64dp between the Privacy button and the divider line.
            Spacer(modifier = Modifier.height(16.dp))
            Divider(modifier = Modifier.padding(vertical = 16.dp))
            Text(
                text = "Tehlikeli Bölge",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Only raises the dialog flag. No account action is taken from this click.
            OutlinedButton(
                onClick = { showDeleteAccountDialog.value = true },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.error
                ),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.error)
            ) {
                deleteAccountButtonContent()
            }
            Spacer(modifier = Modifier.height(16.dp))
            // The version text is a literal, not read from build metadata.
            Text(
                text = "FortiKey v1.0.0",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }

}
