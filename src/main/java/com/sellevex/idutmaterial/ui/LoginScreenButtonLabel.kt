/*
 * Renders the login button's label from a shared loading flag. While loading, it shows a small
 * spinner, a gap and a "logging in…" text; otherwise it shows a plain "log in" text.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LoginScreenButtonLabel(
    private val loadingState: MutableState<Boolean>
) {
    @Composable
    fun Content(
        buttonScope: RowScope
    ) {
        // Reading loadingState.value during composition makes this label recompose whenever any
        // holder of the same state flips the flag.
        if (loadingState.value) {
            // The 20dp size and 2dp stroke keep the spinner at roughly text height, and onPrimary
            // matches text colour on a primary-coloured surface.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = "正在登录…"
            )
        } else {
            Text(
                text = "登录"
            )
        }
    }
}
