/*
 * Shows a badge string as one line of small, medium-weight label text, with a little padding on
 * each side.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
private fun HomeInfoCardBadge(badge: String) {
    Text(
        text = badge,
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
        fontWeight = FontWeight.Medium,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall,
    )
}
