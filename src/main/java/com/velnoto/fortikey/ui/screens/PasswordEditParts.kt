/*
 * Small pieces of PasswordEditScreen that depend on whether the entry is new or being edited, and
 * on saving and generator state. The caller owns all state; these composables only read the values
 * passed in, and they report taps through their lambdas. A null PasswordEntry means a new record
 * in both the title and the save button.
 */
package com.velnoto.fortikey.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.velnoto.fortikey.R
import com.velnoto.fortikey.model.PasswordEntry
import com.velnoto.fortikey.viewmodel.PasswordGeneratorViewModel

// Top bar title of PasswordEditScreen: a null entry is a new record.
@Composable
fun PasswordEditTitle(passwordEntry: PasswordEntry?) {
    Text(if (passwordEntry == null) "Yeni Şifre" else "Şifreyi Düzenle")
}

// Trailing buttons of the password field: the eye shows or hides the password, the other opens
// the generator. The field's masking follows passwordVisible in the screen itself.
@Composable
fun PasswordTrailingIcon(passwordVisible: Boolean, onPasswordVisibilityChange: () -> Unit, onGenerateClick: () -> Unit) {
    // A Row puts both icon buttons side by side inside the single trailing slot of the text field.
    Row {
        IconButton(onClick = onPasswordVisibilityChange) {
            // Uses the same icon helper as the detail screen, so the eye and its spoken label
            // behave the same in both places.
            passwordToggleIcon(passwordVisible)
        }
        IconButton(onClick = onGenerateClick) {
            // This button only calls onGenerateClick; opening the generator panel is the caller's
            // job.
            Icon(painterResource(R.drawable.ic_refresh_password), contentDescription = "Şifre Oluştur")
        }
    }
}

// Generator card: a Card around PasswordGeneratorContent.
@Composable
fun PasswordGeneratorPanel(
    passwordGeneratorViewModel: PasswordGeneratorViewModel,
    context: Context,
    passwordState: MutableState<String>,
    showPasswordGenerator: MutableState<Boolean>
) {
    // PasswordGeneratorContent is declared as a ColumnScope extension, and the Card's content
    // lambda provides that receiver, which is why it can be called here.
    Card(modifier = Modifier.fillMaxWidth()) {
        PasswordGeneratorContent(passwordGeneratorViewModel, context, passwordState, showPasswordGenerator)
    }
}

// Save button content: a spinner while saving, else "Kaydet" for a new entry, "Güncelle" for an edit.
@Composable
fun PasswordSaveButtonContent(passwordEntry: PasswordEntry?, isSaving: Boolean) {
    // While isSaving is true the text is replaced by a small spinner (24dp, 2dp stroke) sized to
    // the button's content area.
    if (isSaving) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            strokeWidth = 2.dp
        )
    } else {
        // Example: passwordEntry == null with isSaving == false shows "Kaydet"; any existing entry
        // shows "Güncelle".
        Text(if (passwordEntry == null) "Kaydet" else "Güncelle")
    }
}
