/*
 * Cleans each edit of the captcha field before it is written into the shared code state.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.runtime.MutableState

// 键入回调：只保留 ASCII 字母和数字，最多 4 位
internal class CaptchaCodeFilter(
    private val codeState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // For example, "a-b 12é3" becomes "ab12".
        codeState.value = value
            .filter { it in '0'..'9' || it in 'a'..'z' || it in 'A'..'Z' }
            .take(4)
    }
}
