/*
 * Lays out the shortcut section's title row, with the edit button at its end calling onEdit.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/** Title of the shortcut section with the button that opens the shortcut editor. */
@Composable
internal fun ShortcutHeader(onEdit: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 makes the title take all the width the button does not need, so the button
        // always sits at the row's right end.
        Text(
            "常用服务",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        // A TextButton rather than an icon, so its label "编辑" is what screen readers announce.
        TextButton(onClick = onEdit) { Text("编辑") }
    }
}
