/*
 * Turns a callback that takes the code into a no-argument click handler.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.runtime.MutableState

// 确认按钮点击
internal class CaptchaConfirmClick(
    private val onConfirm: (String) -> Unit,
    private val codeState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The state is read at click time, so the latest filtered code is sent.
        onConfirm(codeState.value)
    }
}
