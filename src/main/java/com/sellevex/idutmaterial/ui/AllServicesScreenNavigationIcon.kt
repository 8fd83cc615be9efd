package com.sellevex.idutmaterial.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Back button shown as the navigation icon of the all-services top app bar. */
class AllServicesScreenNavigationIcon(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Each tap calls onBack directly, with no state check or confirmation in between.
        IconButton(
            onClick = onBack,
            content = { Icon(Icons.Filled.ArrowBack, contentDescription = null) },
        )
    }
}
