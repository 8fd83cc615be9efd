/*
 * Callback for the student number field that stores the text with whitespace at both ends removed.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.runtime.MutableState

// 去掉学号首尾的多余空白
internal class StudentNumberTrimmer(
    private val studentNumberState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Inner spaces stay, so " 12 34 " is stored as "12 34".
        studentNumberState.value = value.trim()
    }
}
