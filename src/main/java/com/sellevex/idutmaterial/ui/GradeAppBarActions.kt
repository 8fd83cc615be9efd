/*
 * Adds a refresh icon button and a text button to the caller's row. Each button only forwards its
 * click to the matching callback.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun RowScope.GradeAppBarActions(onRefresh: () -> Unit, onOpenWeb: () -> Unit) {
    IconButton(onClick = onRefresh) {
        // The content description gives screen readers a label, since the icon shows no text.
        Icon(Icons.Default.Refresh, contentDescription = "刷新")
    }
    TextButton(onClick = onOpenWeb) {
        Text(
            "教务系统",
        )
    }
}
