/*
 * Wraps the app's composables in a Material 3 theme whose colors always come from one fixed dark
 * scheme, whatever the system setting. Colors not set in DarkColorScheme keep darkColorScheme's
 * defaults.
 */
package com.velnoto.fortikey.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// MainActivity forces night mode before anything shows, so the app has only a dark scheme.
private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFF64B5F6),
    onPrimary = Color(0xFF0D1B2A),
    secondary = Color(0xFF4DB6AC),
    background = Color(0xFF121212),
    surface = Color(0xFF1E1E1E)
)

@Composable
fun FortiKeyTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = DarkColorScheme,
        content = content
    )
}
