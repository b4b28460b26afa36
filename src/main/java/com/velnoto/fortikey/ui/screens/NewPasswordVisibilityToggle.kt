/*
 * Renders an icon button that negates the shared new-password visibility flag on each click. The
 * icon and content description reflect the flag's current value.
 */
package com.velnoto.fortikey.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun NewPasswordVisibilityToggle(newPasswordVisible: MutableState<Boolean>) = IconButton(onClick = { newPasswordVisible.value = !newPasswordVisible.value }) {
    var icon = Icons.Default.Visibility
    var description = "Şifreyi Göster"
    // Both values start as the false-state pair, and a true flag replaces them together.
    if (newPasswordVisible.value) {
        icon = Icons.Default.VisibilityOff
        description = "Şifreyi Gizle"
    }
    Icon(icon, contentDescription = description)
}
