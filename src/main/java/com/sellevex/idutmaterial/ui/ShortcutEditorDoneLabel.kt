/*
 * Supplies Row-scoped slot content that shows only the fixed text "完成" ("done"), with no styling
 * of its own.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("FunctionName")
internal val ShortcutEditorDoneLabel: @Composable RowScope.() -> Unit = { Text("完成") }
