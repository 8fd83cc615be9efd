/*
 * Supplies Row-scoped slot content that shows only the fixed text "去登录" ("go log in"), with no
 * styling of its own.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("FunctionName")
internal val HomeLoginLabel: @Composable RowScope.() -> Unit = { Text("去登录") }
