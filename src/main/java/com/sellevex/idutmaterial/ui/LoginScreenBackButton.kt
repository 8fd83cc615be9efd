/*
 * Wraps an onBack callback as a composable icon button. The icon comes from
 * LoginScreenStaticContent.BackIcon.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class LoginScreenBackButton : @Composable () -> Unit {
    private val onBack: () -> Unit

    constructor(onBack: () -> Unit) {
        this.onBack = onBack
    }

    @Composable
    override fun invoke() {
        // The qualified this makes the handler refer to this class's stored callback.
        IconButton(
            onClick = this@LoginScreenBackButton.onBack,
            content = LoginScreenStaticContent.BackIcon,
        )
    }
}
