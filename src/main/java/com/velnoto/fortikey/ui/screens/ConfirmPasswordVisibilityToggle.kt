/*
 * Renders an icon button that flips the shared confirm-password visibility flag on each click. The
 * icon and content description are chosen from the flag's current value.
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
fun ConfirmPasswordVisibilityToggle(confirmNewPasswordVisible: MutableState<Boolean>) = IconButton(onClick = { confirmNewPasswordVisible.value = !confirmNewPasswordVisible.value }) {
    var icon = Icons.Default.Visibility
    var description = "Şifreyi Göster"
    // The defaults cover the false case. A true flag swaps the icon and the description together,
    // so they always match.
    if (confirmNewPasswordVisible.value) {
        icon = Icons.Default.VisibilityOff
        description = "Şifreyi Gizle"
    }
    Icon(imageVector = icon, contentDescription = description)
}
