/*
 * Main screen after sign-in: a searchable list of saved entries. It takes its own
 * PasswordViewModel and the activity-wide AuthViewModel, collects uiState as Compose state, and
 * asks for a reload on every resume. The search field sends each edit to updateSearch and reads
 * the query back from the Success state, so the view model holds the query. A when over uiState
 * picks a spinner, an error message, an empty-list message or the rows. Each row hands its
 * PasswordEntry to onNavigateToPasswordDetail, and the top bar offers profile and sign-out.
 */
package com.velnoto.fortikey.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.firebase.auth.FirebaseUser
import com.velnoto.fortikey.model.PasswordEntry
import com.velnoto.fortikey.viewmodel.AuthViewModel
import com.velnoto.fortikey.viewmodel.AuthViewModelFactory
import com.velnoto.fortikey.viewmodel.PasswordUiState
import com.velnoto.fortikey.viewmodel.PasswordViewModel
import com.velnoto.fortikey.viewmodel.PasswordViewModelFactory
import javax.crypto.SecretKey

/**
 * Kayıtlı şifrelerin listesi (girişten sonraki ana ekran)
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PasswordListScreen(
    user: FirebaseUser,
    encryptionKey: SecretKey,
    onSignOut: () -> Unit,
    onNavigateToAddPassword: () -> Unit,
    onNavigateToPasswordDetail: (PasswordEntry) -> Unit,
    onNavigateToUserProfile: () -> Unit
) {
    // Scoped to this destination's back stack entry, so it is a separate instance from the one the
    // detail screen creates.
    val viewModel: PasswordViewModel = viewModel(factory = PasswordViewModelFactory())
    // The AuthViewModel lookup below requires this context to be the activity itself; the as cast
    // throws ClassCastException for any other Context.
    val context = LocalContext.current
    // Inside a NavHost destination viewModel() is scoped to the back stack entry; asking the
    // activity's store returns the AuthViewModel that NavGraph holds.
    val authViewModel: AuthViewModel = viewModel(
        viewModelStoreOwner = context as ComponentActivity,
        factory = AuthViewModelFactory(context)
    )
    // collectAsState recomposes on each new state; for example, while the state is Loading or
    // Error the search field shows an empty string, whatever was typed before.
    val uiState by viewModel.uiState.collectAsState()
    // Searches only apply to a loaded list, so the field shows the Success state's query.
    val searchQuery = (uiState as? PasswordUiState.Success)?.searchQuery ?: ""

    // Listeyi ekran her göründüğünde yenile (ekleme, düzenleme ve silmeden dönüşte)
    LifecycleResumeEffect(Unit) {
        // Runs on the first show too, so a new list is requested every time the screen comes back
        // to the front.
        viewModel.loadPasswords()
        // The load needs no cleanup when the screen pauses.
        onPauseOrDispose { }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Şifrelerim") },
                actions = {
                    IconButton(onClick = onNavigateToUserProfile) {
                        // Opens the profile screen; the list keeps its back stack entry, so its
                        // view model survives the trip.
                        Icon(Icons.Default.Person, contentDescription = "Profil")
                    }
                    IconButton(
                        onClick = {
                            // signOut also removes the saved master password
                            authViewModel.signOut()
                            onSignOut()
                        }
                    ) {
                        // Auth state is cleared in the view model before onSignOut navigates away.
                        Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = "Çıkış Yap")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                    titleContentColor = MaterialTheme.colorScheme.onBackground
                )
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onNavigateToAddPassword) {
                // Opens the editor with no entry, which the edit screen treats as a new record.
                Icon(Icons.Default.Add, contentDescription = "Şifre Ekle")
            }
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Arama alanı
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { viewModel.updateSearch(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Ara") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true
            )

            Spacer(Modifier.height(16.dp))

            // Copying the delegated uiState into a local val lets the branches below smart-cast
            // state to each subtype.
            when (val state = uiState) {
                is PasswordUiState.Loading -> {
                    // Inside the Column, fillMaxSize takes the space left below the search field,
                    // so the spinner centres in that area.
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
                is PasswordUiState.Error -> {
                    // The view model's message is shown as is, in the theme's error colour.
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            text = state.message,
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                }
                is PasswordUiState.Success -> {
                    // A Success state with an empty list gets a message instead of an empty
                    // LazyColumn.
                    if (state.passwords.isEmpty()) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(
                                text = "Henüz kayıtlı şifre yok",
                                style = MaterialTheme.typography.bodyLarge,
                                color = MaterialTheme.colorScheme.onBackground
                            )
                        }
                    } else {
                        // The bottom padding keeps the last row clear of the add button.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(bottom = 88.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Each row passes its own entry object; the detail screen starts from
                            // it and reloads the record by its id.
                            items(state.passwords) { entry ->
                                PasswordListItem(
                                    passwordEntry = entry,
                                    onClick = { onNavigateToPasswordDetail(entry) }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// Listedeki tek bir kayıt: başlık ve kullanıcı adı
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PasswordListItem(
    passwordEntry: PasswordEntry,
    onClick: () -> Unit
) {
    // The whole card is the click target, so a tap anywhere on the row opens the detail screen.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        // Only the title and username are shown here; the stored ciphertext and notes never reach
        // the list.
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = passwordEntry.title,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = passwordEntry.username,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
