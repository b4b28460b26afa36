/*
 * Shows one saved entry, lets the user copy its fields, and offers edit and delete. The screen
 * holds the entry in its own state, seeded from the navigation argument and replaced by a fresh
 * read from the store on every resume; a changed entry is decrypted again with the key it was
 * given. The card's rows come from PasswordDetailCardContent, which gets the entry, the show flag
 * and the decrypted text. The helpers below build one labelled row with a copy button, write plain
 * text to the system clipboard, and draw the eye, copy and notice elements.
 */
package com.velnoto.fortikey.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velnoto.fortikey.R
import com.velnoto.fortikey.model.PasswordEntry
import com.velnoto.fortikey.viewmodel.PasswordViewModel
import com.velnoto.fortikey.viewmodel.PasswordViewModelFactory
import javax.crypto.SecretKey
import kotlinx.coroutines.launch

/**
 * Şifre detay ekranı
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PasswordDetailScreen(
    password: PasswordEntry,
    userId: String,
    encryptionKey: SecretKey,
    onNavigateBack: () -> Unit,
    onNavigateToEditPassword: (PasswordEntry) -> Unit
) {
    // Inside a navigation destination this instance belongs to the screen's back stack entry and
    // is separate from the list screen's.
    val viewModel: PasswordViewModel = viewModel(factory = PasswordViewModelFactory())
    val context = LocalContext.current
    // This scope is cancelled when the screen leaves composition, which also stops a reload still
    // in flight.
    val coroutineScope = rememberCoroutineScope()

    // Starts as the entry handed in; reloaded from the store below
    val currentPasswordEntry = remember { mutableStateOf(password) }
    // Starts false whenever the screen enters composition, so the password always opens hidden.
    val showPassword = remember { mutableStateOf(false) }
    // Decrypted again whenever the current entry changes
    val decryptedPassword = remember(currentPasswordEntry.value, encryptionKey) {
        // Runs during composition, only when a key changes; PasswordEntry is a data class, so a
        // reload that returns equal fields compares equal and skips decryption.
        mutableStateOf(viewModel.decryptPassword(currentPasswordEntry.value.password, encryptionKey))
    }

    // Kaydı ekran her göründüğünde yeniden yükle, düzenlemeden dönüşte değişiklik görünsün
    LifecycleResumeEffect(Unit) {
        // The block runs on each ON_RESUME and uses the id of the entry held at that moment.
        coroutineScope.launch {
            // A null result leaves the shown entry unchanged; a non-null one replaces it, which
            // changes the remember key above and triggers decryption again.
            viewModel.getPassword(userId, currentPasswordEntry.value.id)?.let {
                currentPasswordEntry.value = it
            }
        }
        // Nothing is undone on pause; the launched job ends with the composition scope instead.
        onPauseOrDispose { }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Şifre Detayı") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Geri")
                    }
                },
                actions = {
                    IconButton(onClick = { onNavigateToEditPassword(currentPasswordEntry.value) }) {
                        // The edit button passes currentPasswordEntry.value, so after a reload the
                        // editor gets the stored values, not the ones this screen was opened with.
                        Icon(Icons.Default.Edit, contentDescription = "Düzenle")
                    }
                    IconButton(
                        onClick = {
                            viewModel.deletePassword(userId, currentPasswordEntry.value.id)
                            onNavigateBack()
                        }
                    ) {
                        // The delete button asks the view model to remove the entry by id and
                        // leaves the screen right away; the list screen's resume effect loads the
                        // list again.
                        Icon(Icons.Default.Delete, contentDescription = "Sil")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                    titleContentColor = MaterialTheme.colorScheme.onBackground
                )
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                ),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
            ) {
                // PasswordDetailCardContent returns a function that takes the Card's ColumnScope,
                // passed here as this; it gets the state objects themselves, so it can flip
                // showPassword and read the current decrypted text.
                PasswordDetailCardContent(context, currentPasswordEntry, showPassword, decryptedPassword)(this)
            }
        }
    }
}

// Etiket, altında değer ve kopyalama butonu
@Composable
internal fun DetailItem(
    label: String,
    value: String,
    onCopyClick: () -> Unit
) {
    // One field row: the text column takes the width left over by the copy button, so long values
    // wrap instead of pushing the button off screen.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = value,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The button only calls onCopyClick; the caller chooses what goes to the clipboard,
        // usually through copyToClipboard.
        IconButton(onClick = onCopyClick) {
            copyIcon()
        }
    }
}

// Metni etiketiyle düz metin olarak panoya koyar
internal fun copyToClipboard(context: Context, label: String, text: String) {
    // The cast expects the platform clipboard service returned for CLIPBOARD_SERVICE.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Setting the primary clip replaces whatever the clipboard held before; the label is metadata,
    // and the copied value is the text.
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
}

/**
 * Reads showPassword.value, so the icon recomposes when the flag flips; the choice of icon and
 * label comes from passwordToggleIcon.
 */
@Composable
internal fun visibilityIcon(showPassword: MutableState<Boolean>) {
    passwordToggleIcon(showPassword.value)
}

@Composable
internal fun copyIcon() {
    // The copy icon comes from a drawable resource; its description lets screen readers announce
    // what the button does.
    Icon(painterResource(R.drawable.ic_copy), contentDescription = "Kopyala")
}

// Kartın alt panelindeki bilgi satırı
@Composable
internal fun encryptionNoticeContent() {
    // A fixed message with theme colours meant for a primaryContainer background, padded on its
    // own because the panel around it is defined elsewhere.
    Text(
        text = "Bu şifre ana şifrenizle şifrelenmiş olarak saklanır.",
        modifier = Modifier.padding(12.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onPrimaryContainer
    )
}
