/*
 * Renders an icon button that negates the shared master-password visibility flag on each click.
 * The icon and content description follow the flag's current value.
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
fun MasterPasswordVisibilityToggle(masterPasswordVisible: MutableState<Boolean>) = IconButton(onClick = { masterPasswordVisible.value = !masterPasswordVisible.value }) {
    // The pair is picked in a single expression from the flag, so the icon and its description
    // cannot disagree.
    val (icon, description) = if (masterPasswordVisible.value) Pair(Icons.Default.VisibilityOff, "Şifreyi Gizle") else Pair(Icons.Default.Visibility, "Şifreyi Göster")
    Icon(imageVector = icon, contentDescription = description)
}
