/*
 * Factory creating a fresh MutableState that starts as an empty query string.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object QueryStateFactory : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
