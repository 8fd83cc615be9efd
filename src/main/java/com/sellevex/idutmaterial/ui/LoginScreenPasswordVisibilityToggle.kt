/*
 * A click handler that flips the shared password-visibility flag, so each call alternates shown
 * and hidden.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.runtime.MutableState

internal class LoginScreenPasswordVisibilityToggle(
    private val passwordVisibleState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        passwordVisibleState.value = !passwordVisibleState.value
    }
}
