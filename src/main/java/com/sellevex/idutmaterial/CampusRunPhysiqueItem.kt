package com.sellevex.idutmaterial

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 体质测评 lives only on the platform's web page. */
@Suppress("FunctionName")
internal fun CampusRunPhysiqueItem(onOpenPhysiqueWeb: () -> Unit): @Composable LazyItemScope.() -> Unit = {
    CampusRunCard {
        Text("体质测评", style = MaterialTheme.typography.titleMedium)
        Text(
            "查看体测成绩与测评记录",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedButton(onClick = onOpenPhysiqueWeb, modifier = Modifier.padding(top = 8.dp)) { Text("打开体质测评") }
    }
}
