/*
 * Keeps the settings screen's fixed composable pieces as values built once, when the object
 * initializes, so callers can pass them straight to the app bar and to LazyColumn items without
 * building new lambdas on each recomposition.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The settings screen's stateless pieces: the back arrow and the section headings between the
 * cards.
 */
object SettingsScreenStaticContent {
    internal val BackIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }

    /**
     * Returns a LazyItemScope lambda instead of drawing the text, so a heading can go wherever
     * LazyColumn expects an item's content; the primary colour and labelLarge style set headings
     * apart from the cards.
     */
    private fun header(text: String): @Composable LazyItemScope.() -> Unit = {
        Text(
            text,
            modifier = Modifier.padding(start = 8.dp, top = 16.dp, bottom = 8.dp),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
        )
    }

    internal val ReminderHeader = header("提醒")
    internal val MessageHeader = header("消息与后台")
    internal val AboutHeader = header("关于")
    internal val DebugHeader = header("调试")
}
