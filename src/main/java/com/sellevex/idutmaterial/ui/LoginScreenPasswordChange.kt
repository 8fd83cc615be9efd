/*
 * Turns a text field's change callback into a write of the shared password state.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.runtime.MutableState

internal class LoginScreenPasswordChange(
    private val passwordState: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        passwordState.value = value
    }
}
