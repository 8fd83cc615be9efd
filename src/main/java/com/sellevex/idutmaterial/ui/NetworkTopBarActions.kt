/*
 * Adds two top-bar actions, a refresh icon and a text button, each only forwarding taps to its
 * callback. Because it is a RowScope extension, it can only be called inside a row scope such as
 * an app bar's actions slot.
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
fun RowScope.NetworkTopBarActions(
    onRefresh: () -> Unit,
    onOpenWeb: () -> Unit
) {
    IconButton(onClick = onRefresh) {
        Icon(imageVector = Icons.Filled.Refresh, contentDescription = "刷新")
    }
    TextButton(onClick = onOpenWeb) {
        Text("官网")
    }
}
