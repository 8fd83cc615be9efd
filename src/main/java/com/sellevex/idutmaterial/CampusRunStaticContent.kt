package com.sellevex.idutmaterial

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The campus-run list's two static trailing rows. */
object CampusRunStaticContent {
    /** Says what monitoring does, since its switch lives in settings. */
    internal val MonitoringNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            "开启校园跑监控后，跑步状态会在通知栏持续更新。数据来自体育平台，仅供参考。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        )
    }

    /** Room below the last row for the navigation bar. */
    internal val BottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
}
