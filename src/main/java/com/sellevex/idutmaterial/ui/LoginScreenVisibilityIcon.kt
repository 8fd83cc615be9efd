/*
 * Draws the eye icon for the password field, choosing both the image and the accessibility text
 * from the shared visibility flag.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LoginScreenVisibilityIcon(
    private val passwordVisibleState: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        // While the password is visible, the icon offers hiding it (VisibilityOff with a "hide
        // password" description); otherwise it offers showing it.
        Icon(
            imageVector = if (passwordVisibleState.value) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
            contentDescription = if (passwordVisibleState.value) "隐藏密码" else "显示密码"
        )
    }
}
