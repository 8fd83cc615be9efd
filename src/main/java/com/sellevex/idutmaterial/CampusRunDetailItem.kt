package com.sellevex.idutmaterial

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The term's count of finished runs against the target, and when the snapshot was read. */
@Suppress("FunctionName")
internal fun CampusRunDetailItem(state: MutableState<CampusRunUiState>): @Composable LazyItemScope.() -> Unit = {
    state.value.snapshot?.let { snapshot ->
        CampusRunCard {
            val done = snapshot.completedCount
            if (done != null) {
                Text("本学期已完成 $done / ${snapshot.targetCount} 次", style = MaterialTheme.typography.titleMedium)
                LinearProgressIndicator(
                    // SportsRepository already keeps the count within 0..target.
                    progress = RunCountCardProgress(done.toFloat() / snapshot.targetCount),
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
            } else {
                Text("本学期目标 ${snapshot.targetCount} 次", style = MaterialTheme.typography.titleMedium)
            }
            Text(
                "更新于 " + SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(Date(snapshot.updatedAt)),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}
