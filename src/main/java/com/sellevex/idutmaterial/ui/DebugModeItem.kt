package com.sellevex.idutmaterial.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Passes debugMode through unchanged, so the caller owns the state. The card styling matches
 * AboutCard: 20 dp corners, surfaceVariant at 0.30 alpha.
 */
@Composable
internal fun DebugModeItem(
    debugMode: MutableState<Boolean>,
    context: Context
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.30f),
        ),
        content = { DebugModeCard(debugMode, context) }
    )
}
