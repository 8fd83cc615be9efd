/*
 * Draws the settings back button: an icon button that calls the given callback on click and shows
 * a shared back icon.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class SettingsBackButtonContent(
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onBack,
            content = SettingsScreenStaticContent.BackIcon
        )
    }
}
