/*
 * Collects a master password in a modal dialog and hands it to the caller. The typed text and the
 * show/hide flag live in remembered state, so they last across recompositions and start over when
 * the dialog leaves composition and comes back. The confirm button passes the current text to
 * onConfirm; back, an outside tap and the cancel button all run onDismiss.
 */
package com.velnoto.fortikey.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Asks a signed-in user without a saved master password for it. The typed text goes to onConfirm
 * as is; the caller checks it and decides whether the dialog stays. Cancel and dismiss call
 * onDismiss.
 */
@Composable
fun MasterPasswordDialog(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // Delegated with by, so it reads as a String; remember keeps it across recompositions, and it
    // starts empty each time the dialog is shown again.
    var masterPassword by remember { mutableStateOf("") }
    // Kept as a MutableState object rather than delegated, because MasterPasswordVisibilityToggle
    // receives the state itself and flips it.
    val masterPasswordVisible = remember { mutableStateOf(false) }

    // onDismissRequest covers back presses and taps outside, so they end the dialog the same way
    // as İptal.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Ana Şifre Gerekli") },
        text = {
            Column {
                Text("Şifrelerinize erişmek için ana şifrenizi girin")

                Spacer(modifier = Modifier.height(16.dp))

                // The transformation only masks what is drawn; masterPassword always holds the
                // plain text, and KeyboardType.Password tells the keyboard what kind of field this
                // is.
                OutlinedTextField(
                    value = masterPassword,
                    onValueChange = { masterPassword = it },
                    label = { Text("Ana Şifre") },
                    leadingIcon = { Icon(imageVector = Icons.Default.Lock, contentDescription = null) },
                    trailingIcon = { MasterPasswordVisibilityToggle(masterPasswordVisible) },
                    visualTransformation = if (masterPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = {
            Button(onClick = { onConfirm(masterPassword) }) {
                // The button has no enabled condition, so an empty field is confirmed as an empty
                // string.
                Text("Onayla")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("İptal")
            }
        }
    )
}
