/*
 * Chooses what the whole window shows from one Boolean in shared state: the navigation graph while
 * it is true, a static locked screen while it is false. Because authState.value is read during
 * composition, each flip recomposes the Surface and swaps one branch for the other. The activity
 * parameter is not read in this code.
 */
package com.velnoto.fortikey

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.rememberNavController
import com.velnoto.fortikey.ui.navigation.NavGraph

/**
 * Shows the app only while the device lock has been passed; otherwise a plain locked screen with
 * no vault data. MainActivity flips authState on unlock and back to false on stop.
 */
@Composable
fun FortiKeyContent(activity: MainActivity, authState: MutableState<Boolean>) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        // Reading the state here subscribes this scope to it, so no extra observer is needed for
        // the swap.
        if (authState.value) {
            // Leaving the composition on lock drops the back stack; a new unlock starts at auth.
            NavGraph(navController = rememberNavController())
        } else {
            // Shows only an icon and a fixed message; nothing in this branch reads vault data or
            // builds view models.
            LockedScreen()
        }
    }
}

/**
 * Centred lock icon with a short line of text, both using theme colours so they follow light and
 * dark schemes.
 */
@Composable
private fun LockedScreen() {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // The description is null because the text below already says the app is locked; screen
        // readers skip the icon.
        Icon(
            imageVector = Icons.Default.Lock,
            contentDescription = null,
            modifier = Modifier.size(64.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("Uygulama kilitli", color = MaterialTheme.colorScheme.onBackground)
    }
}
