/*
 * Builds the profile screen in Jetpack Compose. UserProfileScreen creates every piece of state
 * with remember and passes it to a UserProfileBody, which draws the scrolling form inside a
 * Scaffold. The three dialogs are drawn over it whenever their flags are set. The form's single
 * button checks the fields in a fixed order, then launches changePassword, changeMasterPassword or
 * both on the screen's coroutine scope. Each of those calls the shared AuthViewModel and then
 * reportChange, which waits on uiState for the first value that is not Loading. isLoading is
 * shared by the button and those coroutines: the click sets it to true and reportChange sets it
 * back to false.
 */
package com.velnoto.fortikey.ui.screens

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockReset
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.firebase.auth.FirebaseUser
import com.velnoto.fortikey.repository.PasswordRepository
import com.velnoto.fortikey.viewmodel.AuthUiState
import com.velnoto.fortikey.viewmodel.AuthViewModel
import com.velnoto.fortikey.viewmodel.AuthViewModelFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Screen body used as a content lambda that receives the host's inner padding. All state is
 * hoisted: every MutableState comes from the caller and is read and written here, so values last
 * only as long as the caller keeps them.
 */
private class UserProfileBody(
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
    /**
     * Runs as the Scaffold's content on every recomposition. Each MutableState it reads (field
     * values, visibility flags, isLoading) subscribes this body, so a write from a click handler,
     * a trailing toggle or reportChange redraws the form with the new value.
     */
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
            // The surfaceVariant container and 4dp elevation set the account block apart from the
            // plain form fields that follow.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                ),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
            ) {
                // user.email is read when this composes. FirebaseUser is not Compose state, so a
                // change to it elsewhere does not redraw the card by itself.
                userInfoCard(user)
            }
            // Its 8dp vertical padding plus the 16dp column spacing gives 24dp above and below the
            // line.
            Divider(modifier = Modifier.padding(vertical = 8.dp))
            // fillMaxWidth makes the heading span the whole row. The column centres its children,
            // so without it a short heading would sit in the middle instead of at the start.
            Text(
                text = "Şifre Değiştirme",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.fillMaxWidth()
            )
            // Rebuilt on every recomposition from the visibility flag given to the trailing icon.
            // When the flag is false the text is masked.
            val currentPasswordVisualTransformation = if (currentPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation()
            // ImeAction.Next with no keyboardActions given leaves the keyboard's default behaviour
            // of moving focus to the next field, here the new-password field.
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
                trailingIcon = { NewPasswordVisibilityToggle(currentPasswordVisible) },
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
            // Same masking pattern as the current-password field, driven by its own flag, so each
            // field is revealed independently.
            val newPasswordVisualTransformation = if (newPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation()
            // Next again, so focus moves on to the confirmation field.
            val newPasswordKeyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Next
            )
            // Leaving this blank means the account password is not changed at all. The click then
            // needs a new master password instead, or it stops with the nothing-to-change message.
            OutlinedTextField(
                value = newPassword.value,
                onValueChange = { newPassword.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { newPasswordLabel() },
                placeholder = { newPasswordPlaceholder() },
                leadingIcon = { newPasswordLeadingIcon() },
                trailingIcon = { NewPasswordVisibilityToggle(newPasswordVisible) },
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
            // Masking for the confirmation has its own flag, so the user can reveal one copy while
            // the other stays hidden.
            val confirmNewPasswordVisualTransformation = if (confirmNewPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation()
            val confirmNewPasswordKeyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Next
            )
            // Compared with newPassword by exact string equality on click, so "abc" and "abc "
            // count as a mismatch. When newPassword is blank, this field is ignored whatever it
            // holds.
            OutlinedTextField(
                value = confirmNewPassword.value,
                onValueChange = { confirmNewPassword.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { confirmNewPasswordLabel() },
                placeholder = { confirmNewPasswordPlaceholder() },
                leadingIcon = { confirmNewPasswordLeadingIcon() },
                trailingIcon = { ConfirmPasswordVisibilityToggle(confirmNewPasswordVisible) },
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
            // Same 8dp padding as the first divider, giving 24dp above and below the line before
            // the master-password section.
            Divider(modifier = Modifier.padding(vertical = 8.dp))
            Text(
                text = "Ana Şifre Değiştirme",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.fillMaxWidth()
            )
            // Tells the user that the master password encrypts their saved passwords and that
            // changing it re-encrypts all of them. TextAlign.Center with fillMaxWidth centres each
            // wrapped line across the full width.
            Text(
                text = "Ana şifre, parolalarınızı şifrelemek için kullanılır. Değiştirirseniz, tüm parolalarınız yeniden şifrelenecektir.",
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
            // The master pair is independent of the account-password pair. Either or both may be
            // filled, and the current account password is still required.
            val masterPasswordVisualTransformation = if (masterPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation()
            // Next moves focus from the new master password to its confirmation.
            val masterPasswordKeyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Next
            )
            // Blank means the master password is left as it is. Only a non-blank value here makes
            // the click launch changeMasterPassword.
            OutlinedTextField(
                value = newMasterPassword.value,
                onValueChange = { newMasterPassword.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { newMasterPasswordLabel() },
                placeholder = { newMasterPasswordPlaceholder() },
                leadingIcon = { newMasterPasswordLeadingIcon() },
                trailingIcon = { MasterPasswordVisibilityToggle(masterPasswordVisible) },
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
            // Checked against newMasterPassword only when that field is not blank. A confirmation
            // typed without a new master password is ignored.
            OutlinedTextField(
                value = confirmMasterPassword.value,
                onValueChange = { confirmMasterPassword.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { confirmMasterPasswordLabel() },
                placeholder = { confirmMasterPasswordPlaceholder() },
                leadingIcon = { confirmMasterPasswordLeadingIcon() },
                trailingIcon = { ConfirmPasswordVisibilityToggle(confirmMasterPasswordVisible) },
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
            // The checks run in a fixed order and the first failure is the only one reported. For
            // example, with the current password blank, new "a" and confirm "b", only the
            // current-password message appears. With the current password "x", the new password
            // blank and both master fields "m", all four checks pass and only changeMasterPassword
            // is launched.
            Button(
                onClick = {
                    // Validate the inputs first; each failure only shows a snackbar message
                    if (currentPassword.value.isBlank()) {
                        // onClick is not a suspending lambda, so the snackbar call is launched on
                        // the screen scope and the handler returns at once.
                        scope.launch {
                            // The helper suspends until the snackbar is dismissed or times out,
                            // which is why it needs the launched coroutine.
                            showCurrentPasswordBlankError(snackbarHostState)
                        }
                        // return@Button leaves only the onClick lambda handed to Button, not
                        // invoke. Later checks are skipped and nothing is set to loading.
                        return@Button
                    }
                    if (newPassword.value.isNotBlank() && newPassword.value != confirmNewPassword.value) {
                        // Reached only when a new password was typed and differs from its
                        // confirmation, for example "abc" against "abd". isLoading is still false
                        // here, so the button stays enabled for another try.
                        scope.launch {
                            showNewPasswordMismatchError(snackbarHostState)
                        }
                        return@Button
                    }
                    if (newMasterPassword.value.isNotBlank() && newMasterPassword.value != confirmMasterPassword.value) {
                        // This check runs even when the account-password pair matched. A master
                        // mismatch therefore stops the whole click, and neither change is started.
                        scope.launch {
                            showMasterPasswordMismatchError(snackbarHostState)
                        }
                        return@Button
                    }
                    if (newPassword.value.isBlank() && newMasterPassword.value.isBlank()) {
                        // Reached when the current password is filled but both new values are
                        // blank. Whitespace counts as blank, so a new password of "   " also lands
                        // here.
                        scope.launch {
                            showNothingToChangeError(snackbarHostState)
                        }
                        return@Button
                    }
                    isLoading.value = true
                    if (newPassword.value.isNotBlank()) {
                        // isLoading was set just above, before either coroutine starts, so the
                        // button turns disabled on the next recomposition. When both new values
                        // are filled, this one click launches both coroutines, each with its own
                        // view-model call and its own reportChange.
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
                        // The current account password typed above is also the one passed to
                        // updateMasterPassword.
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
                // Both the spinner and the button's enabled flag read the same isLoading, so the
                // spinner always appears together with the disabled button.
                updateButtonContent(isLoading)
            }
            // The button above has its own 16dp vertical padding, so from the button's edge to
            // this line is 16 + 16 + 16 = 48dp: button padding, column spacing and divider
            // padding.
            Divider(modifier = Modifier.padding(vertical = 16.dp))
            // Full width for the same reason as the other headings: it starts at the leading edge
            // instead of being centred.
            Text(
                text = "Uygulama Bilgileri",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.fillMaxWidth()
            )
            // This adds to the column spacing: from the heading to the About button is 16 + 8 + 16
            // = 40dp.
            Spacer(modifier = Modifier.height(8.dp))
            // Only sets the flag. The dialog itself is drawn by UserProfileScreen after the
            // Scaffold.
            OutlinedButton(
                onClick = { showAboutDialog.value = true },
                modifier = Modifier.fillMaxWidth()
            ) {
                // Button content is laid out in a row, so the icon, spacer and label sit side by
                // side.
                aboutButtonContent()
            }
            // Between the two info buttons this gives 16 + 8 + 16 = 40dp, the same gap as between
            // the heading and the About button.
            Spacer(modifier = Modifier.height(8.dp))
            // Like the About button, it only raises a flag that UserProfileScreen reads.
            OutlinedButton(
                onClick = { showPrivacyDialog.value = true },
                modifier = Modifier.fillMaxWidth()
            ) {
                privacyButtonContent()
            }
            // Together with the Divider's padding and the column spacing, this gives a gap of 16 +
            // 16 + 16 + 16 = 64dp between the Privacy button and the divider line.
            Spacer(modifier = Modifier.height(16.dp))
            // Its 16dp padding plus the 16dp column spacing puts 32dp below the line, before the
            // danger-zone heading.
            Divider(modifier = Modifier.padding(vertical = 16.dp))
            // The error colour marks this section apart from the headings above, which use the
            // default text colour.
            Text(
                text = "Tehlikeli Bölge",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.fillMaxWidth()
            )
            // Adds 8dp to the column spacing, so the heading-to-button gap is 40dp, as in the info
            // section.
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
                // The error colour comes from both contentColor and the 1dp border, so the icon,
                // label and outline all share it.
                deleteAccountButtonContent()
            }
            // Together with the column spacing on both sides, this leaves 48dp between the delete
            // button and the version line.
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

/**
 * Profile screen: the account's email, account and master password changes, app information and
 * account deletion. It owns the state that the UserProfileBody reads and writes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserProfileScreen(
    user: FirebaseUser,
    onNavigateBack: () -> Unit
) {
    // The cast below needs LocalContext to be the ComponentActivity itself. Any other Context,
    // such as a wrapper, makes it throw ClassCastException.
    val context = LocalContext.current
    // NavGraph holds the activity's AuthViewModel. A plain viewModel() inside a NavHost destination
    // would be scoped to the back-stack entry and give another instance, so the activity is named
    // as the owner.
    val authViewModel: AuthViewModel = viewModel(
        viewModelStoreOwner = context as ComponentActivity,
        factory = AuthViewModelFactory(context)
    )
    // Tied to this composable's place in composition. Leaving the screen cancels every snackbar
    // coroutine and every reportChange wait launched from it.
    val scope = rememberCoroutineScope()
    // Remembered so queued messages survive recomposition. showSnackbar shows one message at a
    // time, so a second call suspends until the first is dismissed.
    val snackbarHostState = remember { SnackbarHostState() }

    // remember, not rememberSaveable, so typed text and flags survive recomposition but start
    // again from their defaults if the activity is recreated.
    val currentPassword = remember { mutableStateOf("") }
    val currentPasswordVisible = remember { mutableStateOf(false) }
    val newPassword = remember { mutableStateOf("") }
    val newPasswordVisible = remember { mutableStateOf(false) }
    val confirmNewPassword = remember { mutableStateOf("") }
    val confirmNewPasswordVisible = remember { mutableStateOf(false) }
    val newMasterPassword = remember { mutableStateOf("") }
    val masterPasswordVisible = remember { mutableStateOf(false) }
    val confirmMasterPassword = remember { mutableStateOf("") }
    val confirmMasterPasswordVisible = remember { mutableStateOf(false) }
    // isLoading starts false, which enables the button. Only the click handler sets it to true and
    // only reportChange clears it.
    val isLoading = remember { mutableStateOf(false) }
    val isSuccess = remember { mutableStateOf(false) }
    // Each dialog flag is set by a button in the body and cleared by that dialog's dismiss or
    // close action.
    val showAboutDialog = remember { mutableStateOf(false) }
    val showPrivacyDialog = remember { mutableStateOf(false) }
    val showDeleteAccountDialog = remember { mutableStateOf(false) }

    // The body is called through its own invoke; handing the instance itself to Scaffold as the
    // content lambda fails at run time (the compose compiler gives the class no Function3 bridge).
    val body = UserProfileBody(
        scope = scope,
        authViewModel = authViewModel,
        context = context,
        user = user,
        currentPassword = currentPassword,
        currentPasswordVisible = currentPasswordVisible,
        newPassword = newPassword,
        newPasswordVisible = newPasswordVisible,
        confirmNewPassword = confirmNewPassword,
        confirmNewPasswordVisible = confirmNewPasswordVisible,
        newMasterPassword = newMasterPassword,
        masterPasswordVisible = masterPasswordVisible,
        confirmMasterPassword = confirmMasterPassword,
        confirmMasterPasswordVisible = confirmMasterPasswordVisible,
        snackbarHostState = snackbarHostState,
        isLoading = isLoading,
        isSuccess = isSuccess,
        showAboutDialog = showAboutDialog,
        showPrivacyDialog = showPrivacyDialog,
        showDeleteAccountDialog = showDeleteAccountDialog
    )
    // innerPadding from the Scaffold accounts for the top bar, and the body applies it before its
    // own 16dp margin so the form starts below the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Profil") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        // The contentDescription is the word that screen readers announce for the
                        // back button, since the icon has no visible label.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Geri")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                    titleContentColor = MaterialTheme.colorScheme.onBackground
                )
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { innerPadding ->
        body(innerPadding)
    }

    // Drawn after the Scaffold, but an AlertDialog opens in its own window, so it appears over the
    // screen whatever the order in the code.
    if (showAboutDialog.value) {
        // Tapping outside, pressing back and the close button all clear the same flag, which
        // removes the dialog on the next recomposition.
        AlertDialog(
            onDismissRequest = { showAboutDialog.value = false },
            title = { Text("FortiKey Hakkında") },
            text = {
                Text("FortiKey, şifrelerinizi ana şifrenizden türetilen bir anahtarla AES-GCM ile şifreleyip saklayan bir şifre yöneticisidir.\n\nSürüm 1.0.0")
            },
            confirmButton = {
                TextButton(onClick = { showAboutDialog.value = false }) { Text("Kapat") }
            }
        )
    }

    // Works the same way as the About dialog, with its own flag, so both could be open at once
    // only if both flags were set.
    if (showPrivacyDialog.value) {
        AlertDialog(
            onDismissRequest = { showPrivacyDialog.value = false },
            title = { Text("Gizlilik Politikası") },
            text = {
                Text("Şifreleriniz cihazınızda şifrelendikten sonra hesabınızda saklanır; ana şifreniz hiçbir yere gönderilmez. Hesabınızı sildiğinizde tüm kayıtlarınız da silinir.")
            },
            confirmButton = {
                TextButton(onClick = { showPrivacyDialog.value = false }) { Text("Kapat") }
            }
        )
    }

    // While the flag is true the dialog is part of composition. Clearing it drops the dialog and
    // the remembered deletePassword with it.
    if (showDeleteAccountDialog.value) {
        // Remembered inside the if, so every opening starts with an empty field.
        var deletePassword by remember { mutableStateOf("") }
        // The confirm button clears the flag before calling runAccountDeletion. The delegated
        // deletePassword is read at that moment, so the String typed so far is what gets passed.
        AlertDialog(
            onDismissRequest = { showDeleteAccountDialog.value = false },
            title = { Text("Hesap Silinsin mi?") },
            text = {
                Column {
                    // Warns that deletion cannot be undone, that the account and all saved
                    // passwords are removed for good, and asks for the password to confirm.
                    Text("Bu işlem geri alınamaz. Hesabınız ve tüm kayıtlı şifreleriniz kalıcı olarak silinecek. Onaylamak için şifrenizi girin.")
                    Spacer(modifier = Modifier.height(16.dp))
                    // Always masked, with no visibility toggle, unlike the fields in the body
                    // form.
                    OutlinedTextField(
                        value = deletePassword,
                        onValueChange = { deletePassword = it },
                        label = { Text("Şifre") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        showDeleteAccountDialog.value = false
                        scope.runAccountDeletion(authViewModel, deletePassword, isLoading, onNavigateBack, snackbarHostState)
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) {
                    // The label sits on a button filled with the error colour, which sets it apart
                    // from the neutral cancel action.
                    Text("Sil")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteAccountDialog.value = false }) { Text("İptal") }
            }
        )
    }
}

// Pieces of UserProfileBody
@Composable
private fun userInfoCard(user: FirebaseUser) {
    // The 16dp padding sits inside the card, and the centred alignment stacks the icon and the two
    // texts in the middle of the card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = Icons.Default.AccountCircle,
            contentDescription = null,
            modifier = Modifier.size(64.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(text = "Hesap", style = MaterialTheme.typography.titleMedium)
        // A user without an email shows an empty line here rather than failing.
        Text(text = user.email ?: "", style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * This and the following slot composables supply the label, placeholder and leading icon for the
 * body's five fields. Each field's lambda calls the matching one.
 */
@Composable
private fun currentPasswordLabel() = Text("Mevcut Şifre")

@Composable
private fun currentPasswordPlaceholder() = Text("Mevcut şifrenizi girin")

/**
 * A null contentDescription marks the icon as decorative, so screen readers announce the field's
 * label instead.
 */
@Composable
private fun currentPasswordLeadingIcon() = Icon(imageVector = Icons.Default.Lock, contentDescription = null)

@Composable
private fun newPasswordLabel() = Text("Yeni Şifre")

@Composable
private fun newPasswordPlaceholder() = Text("Yeni şifrenizi girin")

/**
 * The new password and its confirmation share the same icon, and the two master fields share the
 * Key icon, so each pair reads as one group.
 */
@Composable
private fun newPasswordLeadingIcon() = Icon(imageVector = Icons.Default.LockReset, contentDescription = null)

@Composable
private fun confirmNewPasswordLabel() = Text("Yeni Şifre (Tekrar)")

@Composable
private fun confirmNewPasswordPlaceholder() = Text("Yeni şifrenizi tekrar girin")

@Composable
private fun confirmNewPasswordLeadingIcon() = Icon(imageVector = Icons.Default.LockReset, contentDescription = null)

@Composable
private fun newMasterPasswordLabel() = Text("Yeni Ana Şifre")

@Composable
private fun newMasterPasswordPlaceholder() = Text("Yeni ana şifrenizi girin")

@Composable
private fun newMasterPasswordLeadingIcon() = Icon(imageVector = Icons.Default.Key, contentDescription = null)

@Composable
private fun confirmMasterPasswordLabel() = Text("Yeni Ana Şifre (Tekrar)")

@Composable
private fun confirmMasterPasswordPlaceholder() = Text("Yeni ana şifrenizi tekrar girin")

@Composable
private fun confirmMasterPasswordLeadingIcon() = Icon(imageVector = Icons.Default.Key, contentDescription = null)

/**
 * These helpers suspend until their snackbar is dismissed or times out. The click handler
 * therefore always calls them inside scope.launch.
 */
private suspend fun showCurrentPasswordBlankError(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Lütfen mevcut şifrenizi girin")
}

/**
 * Shown when a new password was typed and differs from its confirmation.
 */
private suspend fun showNewPasswordMismatchError(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Yeni şifreler eşleşmiyor")
}

/**
 * Shown when a new master password was typed and differs from its confirmation.
 */
private suspend fun showMasterPasswordMismatchError(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Yeni ana şifreler eşleşmiyor")
}

/**
 * Shown when the current password is filled but both new values are blank.
 */
private suspend fun showNothingToChangeError(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Değiştirmek için yeni bir şifre veya ana şifre girin")
}

/**
 * Passed the MutableState rather than its value, so reading isLoading.value here makes this
 * composable recompose whenever the flag flips.
 */
@Composable
private fun updateButtonContent(isLoading: MutableState<Boolean>) {
    if (isLoading.value) {
        // onPrimary contrasts with the filled button's primary container. The 24dp size keeps the
        // button close to the height it has with text.
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
    } else {
        Text("Şifreyi Güncelle")
    }
}

/**
 * These button contents run inside the button's row, so Icon, Spacer and Text line up horizontally
 * with an 8dp gap.
 */
@Composable
private fun aboutButtonContent() {
    Icon(imageVector = Icons.Default.Info, contentDescription = null)
    Spacer(modifier = Modifier.width(8.dp))
    Text("Hakkında")
}

@Composable
private fun privacyButtonContent() {
    Icon(imageVector = Icons.Default.Security, contentDescription = null)
    Spacer(modifier = Modifier.width(8.dp))
    Text("Gizlilik Politikası")
}

@Composable
private fun deleteAccountButtonContent() {
    Icon(imageVector = Icons.Default.Delete, contentDescription = null)
    Spacer(modifier = Modifier.width(8.dp))
    Text("Hesabı Sil")
}

/**
 * Starts the account password change and reports its outcome. updatePassword sets Loading before
 * it returns and its coroutine then replaces Loading with the outcome; first() looks at the
 * current value before waiting, so an outcome that is already there is not missed. If the screen
 * leaves meanwhile, the wait is cancelled with it.
 */
private suspend fun changePassword(
    authViewModel: AuthViewModel,
    context: Context,
    snackbarHostState: SnackbarHostState,
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    isSuccess: MutableState<Boolean>,
    confirmNewPassword: MutableState<String>,
    isLoading: MutableState<Boolean>
) {
    // The next line waits on uiState from the same view model, so the outcome it reports belongs
    // to whatever that state holds after this call.
    authViewModel.updatePassword(currentPassword.value, newPassword.value)
    // The current password is passed among the fields to clear, so after a success both it and the
    // new pair are emptied and must be typed again for another change.
    reportChange(authViewModel, snackbarHostState, isLoading, isSuccess, "Şifreniz başarıyla güncellendi",
        currentPassword, newPassword, confirmNewPassword)
}

/**
 * Starts the master password change, which re-encrypts every entry, and reports its outcome the
 * same way as changePassword.
 */
private suspend fun changeMasterPassword(
    authViewModel: AuthViewModel,
    context: Context,
    snackbarHostState: SnackbarHostState,
    currentPassword: MutableState<String>,
    newMasterPassword: MutableState<String>,
    isSuccess: MutableState<Boolean>,
    confirmMasterPassword: MutableState<String>,
    isLoading: MutableState<Boolean>
) {
    // A new PasswordRepository is created for every master-password change and handed to the view
    // model.
    authViewModel.updateMasterPassword(currentPassword.value, newMasterPassword.value, PasswordRepository())
    // Clears the current password and the master pair on success. If both changes were launched,
    // either success empties the current-password field.
    reportChange(authViewModel, snackbarHostState, isLoading, isSuccess, "Ana şifreniz başarıyla güncellendi",
        currentPassword, newMasterPassword, confirmMasterPassword)
}

// Waits for the change the view model started, ends loading, and shows its error or, on success,
// clears the fields and shows successMessage.
private suspend fun reportChange(
    authViewModel: AuthViewModel,
    snackbarHostState: SnackbarHostState,
    isLoading: MutableState<Boolean>,
    isSuccess: MutableState<Boolean>,
    successMessage: String,
    vararg fields: MutableState<String>
) {
    // Any state other than Loading ends the wait, so an Error returns here just as a success does.
    val outcome = authViewModel.uiState.first { it !is AuthUiState.Loading }
    // Cleared before any snackbar shows, so the button re-enables while the message is still on
    // screen.
    isLoading.value = false
    // On an Error the fields are left as typed, so the user can correct them and press the button
    // again.
    if (outcome is AuthUiState.Error) {
        snackbarHostState.showSnackbar(outcome.message)
        return
    }
    // fields holds the current password and the changed pair, in the order changePassword or
    // changeMasterPassword passed them.
    fields.forEach { it.value = "" }
    // Set only on success.
    isSuccess.value = true
    // The success message is passed in by the caller, so each change reports its own text after
    // the fields are cleared.
    snackbarHostState.showSnackbar(successMessage)
}
