/*
 * Wraps AboutCardContent in a full-width card with 20 dp rounded corners and a surfaceVariant
 * container at 0.30 alpha, passing the Context straight through. DebugModeItem uses the same
 * styling, so changing the look means changing both.
 */
package com.sellevex.idutmaterial.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun AboutCard(context: Context) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.30f),
        ),
        content = { AboutCardContent(context) }
    )
}
