package com.velnoto.fortikey.ui.navigation

import android.util.Base64
import android.util.Log

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import com.velnoto.fortikey.model.PasswordEntry
import com.velnoto.fortikey.ui.screens.AuthScreen
import com.velnoto.fortikey.ui.screens.PasswordDetailScreen
import com.velnoto.fortikey.ui.screens.PasswordEditScreen
import com.velnoto.fortikey.ui.screens.PasswordListScreen
import com.velnoto.fortikey.ui.screens.UserProfileScreen
import com.velnoto.fortikey.viewmodel.AuthUiState
import com.velnoto.fortikey.viewmodel.AuthViewModel
import com.velnoto.fortikey.viewmodel.AuthViewModelFactory
import org.json.JSONObject

private const val TAG = "NavGraph"
private const val PASSWORD_GENERATOR_FOR_ADD = "password_generator_for_add"
private const val PASSWORD_GENERATOR_FOR_EDIT = "password_generator_for_edit"

/**
 * Main navigation graph for the application
 */
@Composable
fun NavGraph(
    navController: NavHostController,
    startDestination: String = "auth"
) {
    val context = LocalContext.current
    // The factory is rebuilt on every recomposition, but viewModel() hands back the instance
    // already stored for this owner. The factory only matters on first creation.
    val authViewModelFactory = AuthViewModelFactory(context)
    val authViewModel: AuthViewModel = viewModel(factory = authViewModelFactory)
    
    // Every emission recomposes NavGraph, so currentUser and encryptionKey below are recomputed
    // from the latest state.
    val authState by authViewModel.uiState.collectAsState()
    
    // Log auth state changes for debugging
    LaunchedEffect(authState) {
        Log.d(TAG, "Auth state changed to: $authState")
    }
    
    // Get the current authenticated user (null if not authenticated)
    val currentUser = when (authState) {
        is AuthUiState.Authenticated -> {
            Log.d(TAG, "User authenticated: ${(authState as AuthUiState.Authenticated).user.email}")
            (authState as AuthUiState.Authenticated).user
        }
        else -> {
            Log.d(TAG, "User not authenticated")
            null
        }
    }
    
    // Get the encryption key (null if user is not authenticated)
    val encryptionKey = when (authState) {
        is AuthUiState.Authenticated -> (authState as AuthUiState.Authenticated).masterKey
        else -> null
    }
    
    NavHost(
        navController = navController,
        startDestination = startDestination
    ) {
        // Authentication screen
        composable("auth") {
            Log.d(TAG, "Composing AUTH screen")
            // Check Firebase auth status before rendering
            val firebaseCurrentUser = authViewModel.repository.getCurrentUser()
            // This covers Firebase having no signed-in user while the ViewModel still holds
            // Authenticated. LaunchedEffect(Unit) starts the sync once while this destination
            // stays composed, not on each recomposition.
            if (firebaseCurrentUser == null && currentUser != null) {
                Log.w(TAG, "AUTH INCONSISTENCY at AUTH screen: Firebase reports no user but ViewModel has user")
                // If inconsistent state detected, force a sync
                LaunchedEffect(Unit) {
                    authViewModel.checkAndUpdateAuthState()
                }
            }
            
            AuthScreen(
                onAuthenticated = {
                    Log.d(TAG, "onAuthenticated called, navigating to PASSWORD_LIST")
                    navController.navigate("password_list") {
                        // Removing auth from the back stack means Back from the list does not
                        // return to the sign-in screen.
                        popUpTo("auth") { inclusive = true }
                    }
                },
                authViewModel = authViewModel
            )
        }
        
        // Password list screen (main screen after authentication)
        composable("password_list") {
            Log.d(TAG, "Composing PASSWORD_LIST screen, user: ${currentUser?.email}, key: ${encryptionKey != null}")
            
            // Log auth debug info
            Log.d(TAG, "AUTH DEBUG - State: $authState, currentUser: $currentUser, encryption: $encryptionKey")
            
            // Check Firebase auth status before rendering
            val firebaseCurrentUser = authViewModel.repository.getCurrentUser()
            // This is the same consistency check as on the auth destination. The screen still
            // renders with the current state until checkAndUpdateAuthState updates it.
            if (firebaseCurrentUser == null && currentUser != null) {
                Log.w(TAG, "AUTH INCONSISTENCY: Firebase reports no user but ViewModel has user")
                // If inconsistent state detected, force a sync
                LaunchedEffect(Unit) {
                    authViewModel.checkAndUpdateAuthState()
                }
            }
            
            // Both the user and the master key are required, since both come only from the
            // Authenticated state.
            if (currentUser != null && encryptionKey != null) {
                PasswordListScreen(
                    user = currentUser,
                    encryptionKey = encryptionKey,
                    onSignOut = {
                        Log.d(TAG, "Executing onSignOut navigation from PASSWORD_LIST to AUTH")
                        navController.navigate("auth") {
                            // Clear entire backstack
                            popUpTo(navController.graph.id) { 
                                // Inclusive on the graph id pops every destination, so nothing
                                // reached while signed in stays on the back stack.
                                inclusive = true 
                            }
                            // Avoid a duplicate AUTH entry on top of the stack
                            launchSingleTop = true
                        }
                        Log.d(TAG, "Navigation to AUTH completed")
                    },
                    onNavigateToAddPassword = {
                        navController.navigate("password_add")
                    },
                    onNavigateToPasswordDetail = { passwordEntry ->
                        val passwordJson = passwordEntryToJson(passwordEntry)
                        navController.navigate("password_detail/$passwordJson")
                    },
                    onNavigateToUserProfile = {
                        navController.navigate("user_profile")
                    }
                )
            } else {
                // If we somehow got to this screen without being authenticated,
                // redirect back to auth
                Log.d(TAG, "User not authenticated, navigating back to AUTH")
                // Navigation is a side effect and is run from an effect rather than directly
                // during composition. Popping the guarded route inclusively keeps Back from
                // returning to it.
                LaunchedEffect(Unit) {
                    navController.navigate("auth") {
                        popUpTo("password_list") { inclusive = true }
                    }
                }
            }
        }
        
        // Password detail screen
        composable(
            route = "password_detail/{passwordJson}",
            arguments = listOf(navArgument("passwordJson") { type = NavType.StringType })
        ) { backStackEntry ->
            Log.d(TAG, "Composing PASSWORD_DETAIL screen")
            if (currentUser != null && encryptionKey != null) {
                val passwordJson = backStackEntry.arguments?.getString("passwordJson") ?: ""
                val passwordEntry = jsonToPasswordEntry(passwordJson)
                
                PasswordDetailScreen(
                    password = passwordEntry,
                    userId = currentUser.uid,
                    encryptionKey = encryptionKey,
                    onNavigateBack = {
                        navController.popBackStack()
                    },
                    onNavigateToEditPassword = { entry ->
                        val editPasswordJson = passwordEntryToJson(entry)
                        navController.navigate("password_edit/$editPasswordJson")
                    }
                )
            } else {
                // If we somehow got to this screen without being authenticated,
                // redirect back to auth
                Log.d(TAG, "User not authenticated in PASSWORD_DETAIL, navigating to AUTH")
                LaunchedEffect(Unit) {
                    navController.navigate("auth") {
                        popUpTo("password_detail/{passwordJson}") { inclusive = true }
                    }
                }
            }
        }
        
        // Add password screen
        composable("password_add") {
            Log.d(TAG, "Composing PASSWORD_ADD screen")
            if (currentUser != null && encryptionKey != null) {
                PasswordEditScreen(
                    userId = currentUser.uid,
                    encryptionKey = encryptionKey,
                    onNavigateBack = {
                        navController.popBackStack()
                    }
                )
            } else {
                // If we somehow got to this screen without being authenticated,
                // redirect back to auth
                Log.d(TAG, "User not authenticated in PASSWORD_ADD, navigating to AUTH")
                LaunchedEffect(Unit) {
                    navController.navigate("auth") {
                        popUpTo("password_add") { inclusive = true }
                    }
                }
            }
        }
        
        // Edit password screen
        composable(
            route = "password_edit/{passwordJson}",
            arguments = listOf(navArgument("passwordJson") { type = NavType.StringType })
        ) { backStackEntry ->
            Log.d(TAG, "Composing PASSWORD_EDIT screen")
            if (currentUser != null && encryptionKey != null) {
                val passwordJson = backStackEntry.arguments?.getString("passwordJson") ?: ""
                val passwordEntry = jsonToPasswordEntry(passwordJson)
                
                PasswordEditScreen(
                    userId = currentUser.uid,
                    encryptionKey = encryptionKey,
                    passwordEntry = passwordEntry,
                    onNavigateBack = {
                        navController.popBackStack()
                    }
                )
            } else {
                // If we somehow got to this screen without being authenticated,
                // redirect back to auth
                Log.d(TAG, "User not authenticated in PASSWORD_EDIT, navigating to AUTH")
                LaunchedEffect(Unit) {
                    navController.navigate("auth") {
                        popUpTo("password_edit/{passwordJson}") { inclusive = true }
                    }
                }
            }
        }
        
        // User profile screen
        composable("user_profile") {
            Log.d(TAG, "Composing USER_PROFILE screen")
            // The profile screen needs only the user, so a missing encryption key does not
            // redirect here.
            if (currentUser != null) {
                UserProfileScreen(
                    user = currentUser,
                    onNavigateBack = {
                        navController.popBackStack()
                    }
                )
            } else {
                // If we somehow got to this screen without being authenticated,
                // redirect back to auth
                Log.d(TAG, "User not authenticated in USER_PROFILE, navigating to AUTH")
                LaunchedEffect(Unit) {
                    navController.navigate("auth") {
                        popUpTo("user_profile") { inclusive = true }
                    }
                }
            }
        }
    }
}

/**
 * Helper function to convert PasswordEntry to a Base64-encoded JSON string for navigation
 */
internal fun passwordEntryToJson(passwordEntry: PasswordEntry): String {
    // Each text is quoted and escaped as JSON, so a double quote, a backslash or a line break in it
    // comes back whole. Both timestamps are written unquoted.
    val json = """
        {"id":${JSONObject.quote(passwordEntry.id)},"title":${JSONObject.quote(passwordEntry.title)},"username":${JSONObject.quote(passwordEntry.username)},"password":${JSONObject.quote(passwordEntry.password)},"notes":${JSONObject.quote(passwordEntry.notes)},"createdAt":${passwordEntry.createdAt},"updatedAt":${passwordEntry.updatedAt}}
    """.trimIndent()
    // URL_SAFE encoding uses '-' and '_' instead of '+' and '/', so the encoded entry contains no
    // '/' that would split the route's single path segment.
    return Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE)
}

/**
 * Helper function to convert a Base64-encoded JSON string back to PasswordEntry
 */
internal fun jsonToPasswordEntry(json: String): PasswordEntry {
    // The flag must match the one used by passwordEntryToJson, otherwise '-' and '_' are not
    // mapped back.
    val decoded = String(Base64.decode(json, Base64.URL_SAFE))
    
    // JSON parsing of the fields written by passwordEntryToJson, escapes undone
    val fields = JSONObject(decoded)
    val id = fields.optString("id")
    val title = fields.optString("title")
    val username = fields.optString("username")
    val password = fields.optString("password")
    val notes = fields.optString("notes")
    // A missing or non-numeric value becomes 0L instead of throwing.
    val createdAt = fields.optLong("createdAt")
    val updatedAt = fields.optLong("updatedAt")
    
    return PasswordEntry(
        id = id,
        title = title,
        username = username,
        password = password,
        notes = notes,
        createdAt = createdAt,
        updatedAt = updatedAt
    )
}
