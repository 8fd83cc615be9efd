/*
 * Returns a RowScope composable lambda that holds no state, so a caller can hand it to a Material
 * 3 top app bar's actions slot and choose what both buttons do.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

// Action buttons of the exam screen's top app bar: refresh and open in web.
fun examScreenTopAppBarActions(
	onRefresh: () -> Unit,
	onOpenWeb: () -> Unit
): @Composable RowScope.() -> Unit = {
	IconButton(onClick = onRefresh) {
		// The content description is the only label screen readers get for this icon-only button.
		Icon(
			imageVector = Icons.Default.Refresh,
			contentDescription = "刷新"
		)
	}
	TextButton(onClick = onOpenWeb) {
		// The color comes from the current MaterialTheme each time this composes, so it follows
		// theme changes.
		Text(
			text = "网页",
			color = MaterialTheme.colorScheme.tertiary
		)
	}
}
