/*
 * Draws a back-arrow icon button that hands its click to onBack. The auto-mirrored arrow flips to
 * point the other way in right-to-left layouts.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun GradeBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回"
        )
    }
}
