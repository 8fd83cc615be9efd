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

/** Today's run: status, distance against the goal, countdown and time, or the load error. */
@Suppress("FunctionName")
internal fun CampusRunStatusItem(state: MutableState<CampusRunUiState>): @Composable LazyItemScope.() -> Unit = {
    val ui = state.value
    val snapshot = ui.snapshot
    CampusRunCard {
        if (ui.loading && snapshot == null) {
            Text("正在读取校园跑状态…")
        }
        if (snapshot != null) {
            val title = listOfNotNull(snapshot.period, snapshot.statusLabel).filter { it.isNotBlank() }
            Text(title.joinToString(" · "), style = MaterialTheme.typography.titleMedium)
            if (!snapshot.hasTask) Text("今天还没有跑步记录", style = MaterialTheme.typography.bodySmall)
            Text("${snapshot.distanceMeters} / ${snapshot.goalMeters} 米", modifier = Modifier.padding(top = 8.dp))
            LinearProgressIndicator(
                progress = RunStatusCardProgress(snapshot.distanceMeters, snapshot.goalMeters),
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            )
            if (snapshot.isRunning) snapshot.countdownSeconds?.let {
                Text("剩余 %d:%02d".format(it / 60, it % 60), modifier = Modifier.padding(top = 4.dp))
            }
            snapshot.timeText?.let { Text("用时 $it", style = MaterialTheme.typography.bodySmall) }
        }
        ui.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
