/*
 * Shows an icon button that flips password visibility when clicked, with its icon drawn from the
 * same flag.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class LoginScreenVisibilityButton(
    private val passwordVisibleState: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        // remember has no keys, so the first toggle is kept for the composable's lifetime, and a
        // different state passed later is not picked up.
        val onToggle = remember { LoginScreenPasswordVisibilityToggle(passwordVisibleState) }
        IconButton(
            onClick = onToggle,
            content = { LoginScreenVisibilityIcon(passwordVisibleState).Content() }
        )
    }
}
