/*
 * Builds a Compose form that either creates a new vault entry or edits an existing one, encrypting
 * the password with the supplied SecretKey before handing it to PasswordViewModel. In edit mode
 * the stored ciphertext is decrypted into the password field; in create mode a non-empty
 * generatedPassword seeds it instead. The save button requires a non-blank title and password,
 * encrypts, then calls addPassword or updatePassword and navigates back after a short delay, with
 * isSaving keeping the button disabled meanwhile. An inline generator panel shares the password
 * and its own visibility through MutableState holders whose changes are copied back into the
 * screen's state. reloadPasswordData refetches an entry into caller-owned holders, and
 * PasswordOptionCheckbox is a labelled checkbox row that reports taps without the new checked
 * value.
 */
package com.velnoto.fortikey.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velnoto.fortikey.model.PasswordEntry
import com.velnoto.fortikey.viewmodel.PasswordGeneratorViewModel
import com.velnoto.fortikey.viewmodel.PasswordViewModel
import com.velnoto.fortikey.viewmodel.PasswordViewModelFactory
import javax.crypto.SecretKey
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Şifre kaydetme ve düzenleme ekranı
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PasswordEditScreen(
    userId: String,
    encryptionKey: SecretKey, // Şifrelemek için
    passwordEntry: PasswordEntry? = null, // null ise yeni kayıt, değilse düzenleme
    onNavigateBack: () -> Unit,
    onNavigateToGenerator: ((String) -> Unit) -> Unit = {},
    generatedPassword: String = ""
) {
    // viewModel() scopes both view models to the enclosing ViewModelStoreOwner, so they survive
    // recomposition and are returned again to any caller asking for the same type in that owner;
    // PasswordViewModel is built through its factory, the generator view model by the default
    // factory.
    val viewModel: PasswordViewModel = viewModel(factory = PasswordViewModelFactory())
    val passwordGeneratorViewModel: PasswordGeneratorViewModel = viewModel()
    val context = LocalContext.current
    // This scope is cancelled when the screen leaves composition, which also cancels every save
    // and delayed-navigation coroutine launched from it.
    val coroutineScope = rememberCoroutineScope()
    
    // Form state
    var title by remember { mutableStateOf(passwordEntry?.title ?: "") }
    // The fields are seeded from the entry only on first composition; remember has no key, so a
    // different passwordEntry passed in later does not refill them.
    var username by remember { mutableStateOf(passwordEntry?.username ?: "") }
    // The password field starts empty even in edit mode because the entry holds ciphertext; the
    // effect below fills it after decryption.
    var password by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf(passwordEntry?.notes ?: "") }
    
    // Mevcut şifreyi çöz
    LaunchedEffect(passwordEntry, encryptionKey) {
        // This runs on first composition and again whenever the entry or key changes, but not when
        // only generatedPassword changes. An existing entry always takes precedence over a
        // generated password.
        if (passwordEntry != null) {
            try {
                val decryptedPassword = viewModel.decryptPassword(passwordEntry.password, encryptionKey)
                password = decryptedPassword
            } catch (e: Exception) {
                Toast.makeText(context, "Şifre çözme hatası: ${e.message}", Toast.LENGTH_SHORT).show()
                // Clearing the field also leaves isFormValid false until the user enters a new
                // password.
                password = ""
            }
        } else if (generatedPassword.isNotEmpty()) {
            password = generatedPassword
        }
    }
    
    // Görünürlük durumları
    var showPasswordGenerator by remember { mutableStateOf(false) }
    // This flag controls only the masking of the password field and starts out masked.
    var passwordVisible by remember { mutableStateOf(false) }
    
    // Kaydetme durumu
    var isSaving by remember { mutableStateOf(false) }
    
    // Form doğrulama
    val isFormValid = title.isNotBlank() && password.isNotBlank()
    
    // Yenileme tetikleyicisi
    var refreshTrigger by remember { mutableStateOf(0) }
    
    Scaffold(
        topBar = {
            TopAppBar(
                title = { PasswordEditTitle(passwordEntry) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Geri")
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
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Başlık alanı
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Başlık") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Next
                )
            )
            
            // Kullanıcı adı alanı
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Kullanıcı Adı") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Next
                )
            )
            
            // Şifre alanı
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Şifre") },
                trailingIcon = {
                    PasswordTrailingIcon(
                        passwordVisible = passwordVisible,
                        onPasswordVisibilityChange = { passwordVisible = !passwordVisible },
                        onGenerateClick = { showPasswordGenerator = true }
                    )
                },
                visualTransformation = if (passwordVisible) {
                    // The trailing icon flips passwordVisible, which switches between plain text
                    // here and bullet masking in the else branch.
                    VisualTransformation.None
                } else {
                    PasswordVisualTransformation()
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Next
                )
            )
            
            // Şifre üreteci
            AnimatedVisibility(
                visible = showPasswordGenerator,
                enter = expandVertically(),
                exit = shrinkVertically()
            ) {
                // The panel receives MutableState holders rather than callbacks. Each holder is
                // created when the panel enters composition and is seeded with the current screen
                // value. A LaunchedEffect keyed on the holder's value then copies every change
                // back into the screen's own var.
                PasswordGeneratorPanel(
                    passwordGeneratorViewModel = passwordGeneratorViewModel,
                    context = context,
                    passwordState = remember { mutableStateOf(password) }.also {
                        // For example, when the panel stores a new string in the holder, the
                        // effect restarts with that key, assigns password, and the password text
                        // field above recomposes with it.
                        LaunchedEffect(it.value) { password = it.value }
                    },
                    showPasswordGenerator = remember { mutableStateOf(showPasswordGenerator) }.also {
                        // When the panel sets this holder to false, the value is copied to
                        // showPasswordGenerator and AnimatedVisibility shrinks the panel away.
                        // After the exit animation the content leaves composition, so both holders
                        // are created afresh the next time the panel opens.
                        LaunchedEffect(it.value) { showPasswordGenerator = it.value }
                    }
                )
            }
            
            // Notlar alanı
            OutlinedTextField(
                value = notes,
                onValueChange = { notes = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 100.dp),
                label = { Text("Notlar") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Done
                )
            )
            
            // Kaydet butonu
            Button(
                onClick = {
                    if (isFormValid) {
                        // isSaving is set before launching so the button is disabled at once,
                        // which stops a second tap from starting a duplicate save.
                        isSaving = true
                        coroutineScope.launch {
                            // Exceptions from encryption, addPassword or the update call land in
                            // the outer catch below, which re-enables the button; the
                            // delayed-navigation coroutines handle their own errors.
                            try {
                                // Şifreyi şifrele
                                val encryptedPassword = viewModel.encryptPassword(password, encryptionKey)
                                
                                // passwordEntry picks the branch: null means create, otherwise the
                                // existing entry is copied with the edited fields, and any
                                // properties not named in copy, such as its id, keep their values.
                                if (passwordEntry == null) {
                                    // Yeni kayıt
                                    val id = viewModel.addPassword(
                                        userId = userId,
                                        title = title,
                                        username = username,
                                        encryptedPassword = encryptedPassword,
                                        notes = notes
                                    )
                                    
                                    // An empty id is treated as failure. On success isSaving is
                                    // not reset, so the button stays disabled until the screen
                                    // closes.
                                    if (id.isNotEmpty()) {
                                        refreshTrigger += 1 // ÖNCE yenile
                                        Toast.makeText(context, "Şifre başarıyla kaydedildi", Toast.LENGTH_SHORT).show()
                                        
                                        coroutineScope.launch {
                                            // The 300 ms wait runs in its own coroutine, so the
                                            // success toast appears before navigation; if the
                                            // screen leaves first, cancelling the scope drops the
                                            // navigation.
                                            delay(300) // Kısa gecikme
                                            onNavigateBack() // SONRA navigate et
                                        }
                                    } else {
                                        Toast.makeText(context, "Şifre kaydedilemedi", Toast.LENGTH_SHORT).show()
                                        // This branch and the outer catch are the places that
                                        // re-enable the button so the user can retry.
                                        isSaving = false
                                    }
                                } else {
                                    // Güncelleme
                                    val updatedEntry = passwordEntry.copy(
                                        title = title,
                                        username = username,
                                        password = encryptedPassword,
                                        notes = notes
                                    )
                                    
                                    // Güncelleme işlemini başlat
                                    // newPassword = null selects the overload that stores the
                                    // already-encrypted entry unchanged (naming the key alone does not).
                                    viewModel.updatePassword(userId, updatedEntry, newPassword = null, encryptionKey = encryptionKey)
                                    
                                    // Toast mesajı göster
                                    Toast.makeText(context, "Şifre güncelleme işlemi başlatıldı...", Toast.LENGTH_SHORT).show()
                                    
                                    // Kısa bir gecikmeden sonra ekranı kapat
                                    coroutineScope.launch {
                                        try {
                                            // The close waits a fixed 1.5 s and uses no result
                                            // from updatePassword, so the screen shuts regardless
                                            // of how the update turns out.
                                            delay(1500)
                                            refreshTrigger += 1 // Önbelleği yenile
                                            onNavigateBack() // Kayıt işleminden çık
                                        } catch (e: Exception) {
                                            // Leaving the screen cancels the wait; that is no error
                                            if (e is CancellationException) throw e
                                            Toast.makeText(context, "Güncellendikten sonra ekranı kapatırken hata: ${e.message}", Toast.LENGTH_SHORT).show()
                                            // The button is re-enabled only when something other
                                            // than cancellation fails during the wait or
                                            // navigation.
                                            isSaving = false
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                // The exception message is shown to the user, and the full stack
                                // trace is logged under the PasswordSave tag.
                                Toast.makeText(context, "Şifre kaydedilirken hata: ${e.message}", Toast.LENGTH_SHORT).show()
                                
                                // Hata loglama
                                android.util.Log.e("PasswordSave", "Şifre kaydetme hatası", e)
                                
                                isSaving = false
                            }
                        }
                    } else {
                        // When the form is invalid, nothing is encrypted or sent and the button
                        // stays enabled.
                        Toast.makeText(context, "Lütfen gerekli alanları doldurun", Toast.LENGTH_SHORT).show()
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 8.dp),
                enabled = !isSaving
            ) {
                PasswordSaveButtonContent(passwordEntry, isSaving)
            }
        }
    }
}

// Kaydı yeniden yükleyip form durumunu güncelleyen fonksiyon
private fun reloadPasswordData(
    passwordEntry: PasswordEntry?,
    coroutineScope: CoroutineScope,
    viewModel: PasswordViewModel,
    userId: String,
    encryptionKey: SecretKey,
    context: Context,
    onNavigateBack: () -> Unit,
    titleState: MutableState<String>,
    usernameState: MutableState<String>,
    notesState: MutableState<String>,
    passwordState: MutableState<String>,
    passwordVisible: MutableState<Boolean>
) {
    // Nothing happens for a null entry. Otherwise the entry is fetched again by its id for userId,
    // and its title, username, notes and decrypted password are written into the caller's
    // MutableState holders. The password is then unmasked and a toast is shown, and after 800 ms
    // the screen navigates back. If getPassword returns null, the form is left untouched with no
    // message and no navigation.
    passwordEntry?.let { entry ->
        coroutineScope.launch {
            try {
                // Yeni veriyi yükle
                val updatedEntry = viewModel.getPassword(userId, entry.id)
                
                // UI durumunu güncelle
                updatedEntry?.let { updated ->
                    titleState.value = updated.title
                    usernameState.value = updated.username
                    notesState.value = updated.notes
                    // Decryption happens after title, username and notes are written, so a decrypt
                    // failure leaves those three updated. It then skips the visibility flip, the
                    // toast and the navigation, and goes to the catch.
                    passwordState.value = viewModel.decryptPassword(updated.password, encryptionKey)
                    
                    // Başarı mesajı göster
                    passwordVisible.value = true
                    Toast.makeText(context, "Bilgiler güncellendi", Toast.LENGTH_SHORT).show()
                    
                    // Kısa bir gecikme
                    delay(800)
                    
                    // Geri dön
                    onNavigateBack()
                }
            } catch (e: Exception) {
                // Leaving the screen cancels the wait; that is no error
                if (e is CancellationException) throw e
                // Errors from getPassword or decryption are shown to the user, but the screen
                // stays open.
                Toast.makeText(context, "Bilgileri yenileme hatası: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

/**
 * A checkbox followed by its label in one row. Only the checkbox reacts to taps, because the Text
 * has no click handler.
 */
@Composable
fun PasswordOptionCheckbox(
    title: String,
    isChecked: Boolean,
    onCheckedChange: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Remember the lambda to prevent recreation on each recomposition
        val onChecked = remember(onCheckedChange) { { _: Boolean -> onCheckedChange() } }
        // The Boolean that Checkbox passes is discarded, so the caller must flip its own state and
        // pass it back as isChecked; if it does not, the box stays as it was.
        Checkbox(
            checked = isChecked,
            onCheckedChange = onChecked
        )
        Text(title)
    }
}
