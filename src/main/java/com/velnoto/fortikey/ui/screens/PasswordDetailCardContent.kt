/*
 * Shows the details of one password entry as a vertical column: the title, the username, a
 * password line with show/hide and copy buttons, optional notes, and a tinted panel at the end.
 * Every value is read from MutableState holders given to the constructor, so Compose redraws this
 * content when any of them changes. The show/hide button writes back into the shared showPassword
 * state. The shown and copied password comes from decryptedPassword, not from the entry, so the
 * caller must fill that holder.
 */
package com.velnoto.fortikey.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velnoto.fortikey.model.PasswordEntry

/**
 * Şifre detay kartı içeriği composable
 */
class PasswordDetailCardContent(
    private val context: Context,
    private val currentPasswordEntry: MutableState<PasswordEntry>,
    private val showPassword: MutableState<Boolean>,
    private val decryptedPassword: MutableState<String>
) {
    /**
     * The operator lets a caller use an instance like a composable function. All content is placed
     * in a new Column with 24dp padding on every side.
     */
    @Composable
    operator fun invoke(
        scope: ColumnScope
    ) {
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            // Başlık
            Text(
                text = currentPasswordEntry.value.title,
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Bold
            )
            
            // This 24dp gap under the title is wider than the 16dp gaps between the later fields.
            Spacer(Modifier.height(24.dp))
            
            // Kullanıcı Adı
            DetailItem(
                label = "Kullanıcı Adı",
                value = currentPasswordEntry.value.username,
                onCopyClick = { 
                    copyToClipboard(context, "Kullanıcı Adı", currentPasswordEntry.value.username)
                }
            )
            
            Spacer(Modifier.height(16.dp))
            
            // Şifre
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With weight(1f), this column takes all width the icon buttons leave free, so the
                // two buttons stay at the right end of the row at their own size.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Parola",
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.primary
                    )
                    Spacer(Modifier.height(4.dp))
                    // The masked form is always the same twelve bullets, so its length is equal
                    // for every password.
                    Text(
                        text = if (showPassword.value) decryptedPassword.value else "••••••••••••",
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                
                // Göster/Gizle butonu
                IconButton(
                    onClick = { showPassword.value = !showPassword.value }
                ) {
                    // The icon gets the whole state holder, not just its current value.
                    visibilityIcon(showPassword)
                }
                
                // Copying reads decryptedPassword.value whether or not it is shown, so the
                // password can be copied while still masked.
                IconButton(
                    onClick = {
                        copyToClipboard(context, "Parola", decryptedPassword.value)
                    }
                ) {
                    copyIcon()
                }
            }
            
            // Not
            if (currentPasswordEntry.value.notes.isNotBlank()) {
                // This spacer is inside the condition, so blank or whitespace-only notes leave no
                // extra gap.
                Spacer(Modifier.height(16.dp))
                
                Text(
                    text = "Notlar",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = currentPasswordEntry.value.notes,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            
            // This spacer is outside the notes condition, so the panel always sits 16dp below the
            // last field shown.
            Spacer(Modifier.height(16.dp))
            
            // The vertical padding adds 4dp to the spacer above, so the visible gap before the
            // panel is 20dp.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.primaryContainer,
                tonalElevation = 1.dp
            ) {
                encryptionNoticeContent()
            }
        }
    }
}
