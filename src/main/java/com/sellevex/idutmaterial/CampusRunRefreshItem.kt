package com.sellevex.idutmaterial

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** When the shown refresh was asked for; a new refreshKey takes a new time. */
@Suppress("FunctionName")
internal fun CampusRunRefreshItem(refreshKey: Int): @Composable LazyItemScope.() -> Unit = {
    val at = remember(refreshKey) { SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(Date()) }
    Text(
        "刷新于 $at",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
    )
}
