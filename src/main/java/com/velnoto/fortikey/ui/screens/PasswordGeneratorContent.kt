/*
 * Builds the generator panel: a length slider, four character-set checkboxes, a read-only field
 * with refresh and copy buttons, and a button that takes the result. Every setting is read from
 * the PasswordGeneratorViewModel at composition and changed only through its update and toggle
 * methods; the panel keeps no state of its own. The two MutableState parameters belong to the
 * caller. The last button copies model.generatedPassword into password and then hides the panel
 * through showPasswordGenerator.
 */
package com.velnoto.fortikey.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.velnoto.fortikey.R
import com.velnoto.fortikey.viewmodel.PasswordGeneratorViewModel
import kotlin.math.roundToInt

// Generator card content: length slider, character-set toggles and the generated password.
@Composable
internal fun ColumnScope.PasswordGeneratorContent(
    model: PasswordGeneratorViewModel,
    context: Context,
    password: MutableState<String>,
    showPasswordGenerator: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(16.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Panel heading; the bottom padding separates it from the length label.
        Text(
            text = "Şifre Oluşturucu",
            modifier = Modifier.padding(bottom = 8.dp),
            style = MaterialTheme.typography.titleMedium
        )
        // Shows the model's length as read at composition; for example, a drag stopping at 12.6 is
        // sent as updatePasswordLength(13).
        Text(
            text = "Uzunluk: ${model.passwordLength}",
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.bodyMedium
        )
        // The slider reports a Float; roundToInt() takes the nearest whole length, and the range
        // with 23 steps between its ends stops on each length from 8 to 32.
        Slider(
            value = model.passwordLength.toFloat(),
            onValueChange = { model.updatePasswordLength(it.roundToInt()) },
            modifier = Modifier.fillMaxWidth(),
            valueRange = 8f..32f,
            steps = 23
        )
        // weight(1f) on each checkbox splits the row into two equal columns, whatever the label
        // lengths.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The checkbox shows the flag as read now; its lambda only asks the model to flip it,
            // and the new value comes back through model.includeLowercase.
            PasswordOptionCheckbox(
                "Küçük harf",
                model.includeLowercase,
                { model.toggleLowercase() },
                Modifier.weight(1f)
            )
            PasswordOptionCheckbox(
                "Büyük harf",
                model.includeUppercase,
                { model.toggleUppercase() },
                Modifier.weight(1f)
            )
        }
        // The second row has the same layout and spacing as the first, with digits and special
        // characters.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            PasswordOptionCheckbox(
                "Rakam",
                model.includeDigits,
                { model.toggleDigits() },
                Modifier.weight(1f)
            )
            PasswordOptionCheckbox(
                "Özel karakter",
                model.includeSpecial,
                { model.toggleSpecial() },
                Modifier.weight(1f)
            )
        }
        // This field only displays model.generatedPassword. The empty onValueChange plus readOnly
        // mean text changes come only from the refresh button.
        OutlinedTextField(
            value = model.generatedPassword,
            onValueChange = { },
            modifier = Modifier.fillMaxWidth(),
            readOnly = true,
            label = { Text("Oluşturulan şifre") },
            trailingIcon = {
                Row(horizontalArrangement = Arrangement.End) {
                    // Refresh asks the model for a new password with the current length and
                    // options; the field shows the new value through model.generatedPassword.
                    IconButton(onClick = { model.generatePassword() }) {
                        Icon(
                            painterResource(R.drawable.ic_refresh_password),
                            "Yenile",
                            modifier = Modifier.size(20.dp)
                        )
                    }
                    // This reads model.generatedPassword when tapped, so it copies whatever is
                    // shown then. The context passed in is used only to reach the clipboard
                    // service.
                    IconButton(onClick = {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("password", model.generatedPassword))
                    }) {
                        // The copy icon uses the same drawable as the detail screen's copy
                        // buttons.
                        Icon(painterResource(R.drawable.ic_copy), "Kopyala")
                    }
                }
            }
        )
        // Both states belong to the caller. The chosen password is written before the generator is
        // hidden, so the caller has the new value when the card closes.
        Button(
            onClick = { password.value = model.generatedPassword; showPasswordGenerator.value = false },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
        ) {
            // Button label; what a tap does is set by the onClick above.
            Text("Bu şifreyi kullan")
        }
    }
}
