package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

private class ScheduleScreenTopBarActions(
    private val onRetry: () -> Unit,
    private val onOpenWeb: () -> Unit,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(
        topAppBarScope: RowScope,
    ) {
        // Row order follows call order, so retry always sits before the open-web button.
        IconButton(
            onClick = onRetry,
            content = ComposableSingletonsScheduleScreen.lambda3,
        )
        IconButton(
            onClick = onOpenWeb,
            content = ComposableSingletonsScheduleScreen.lambda4,
        )
    }
}
