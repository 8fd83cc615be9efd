/*
 * Defines a lazy-list item body that shows one small, muted line stating that this is an
 * unofficial client whose content comes from the school's systems.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The explicit 11.sp fontSize overrides the size given by labelSmall, while the rest of that text
 * style still comes from the theme.
 */
@Suppress("FunctionName")
internal val HomeFooterNote: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "非官方客户端 · 内容来自学校各系统",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
        modifier = Modifier.padding(top = 4.dp),
    )
}
