package com.sellevex.idutmaterial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Refresh (off while a load runs) and the run page on the platform's own site. */
@Suppress("FunctionName")
internal fun CampusRunActionsItem(
    onRefresh: () -> Unit,
    onOpenRunWeb: () -> Unit,
    state: MutableState<CampusRunUiState>,
): @Composable LazyItemScope.() -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Button(onClick = onRefresh, enabled = !state.value.loading) { Text("刷新") }
        OutlinedButton(onClick = onOpenRunWeb) { Text("校园跑网页版") }
    }
}
