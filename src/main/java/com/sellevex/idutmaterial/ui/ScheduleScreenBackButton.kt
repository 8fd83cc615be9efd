package com.sellevex.idutmaterial.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

private class ScheduleScreenBackButton(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Clicks go straight to onBack; the button keeps no state of its own.
        IconButton(
            onClick = onBack,
            content = ComposableSingletonsScheduleScreen.lambda2,
        )
    }
}
