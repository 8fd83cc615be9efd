/*
 * Supplies Row-scoped slot content that shows only the fixed text "去添加" ("go add"), with no
 * styling of its own.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("FunctionName")
internal val HomeAddShortcutLabel: @Composable RowScope.() -> Unit = { Text("去添加") }
