/*
 * Back-arrow button that only forwards taps to the caller's onBack callback. The auto-mirrored
 * arrow flips direction in right-to-left layouts, and the content description labels it for
 * accessibility.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun NetworkBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回"
        )
    }
}
