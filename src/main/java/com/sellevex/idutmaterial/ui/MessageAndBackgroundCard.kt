package com.sellevex.idutmaterial.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.DirectionsRun
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The message and background switches, styled like ReminderCard. */
@Composable
internal fun MessageAndBackgroundCard(
    messageNotify: MutableState<Boolean>,
    context: Context,
    messageBackground: MutableState<Boolean>,
    campusRun: MutableState<Boolean>,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
        ),
    ) {
        Column {
            ToggleRow(
                icon = Icons.Outlined.Notifications,
                title = "消息通知",
                subtitle = "收到新的校园消息时发系统通知",
                checked = messageNotify.value,
                onCheckedChange = MessageNotifyToggle(context, messageNotify)
            )
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
            )
            ToggleRow(
                icon = Icons.Outlined.Sync,
                title = "后台接收消息",
                subtitle = "应用不在前台时每 15 分钟检查一次新消息",
                checked = messageBackground.value,
                onCheckedChange = MessageBackgroundToggle(context, messageBackground)
            )
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
            )
            ToggleRow(
                icon = Icons.AutoMirrored.Outlined.DirectionsRun,
                title = "校园跑监测",
                subtitle = "已登录体育平台时在后台保持校园跑状态",
                checked = campusRun.value,
                onCheckedChange = CampusRunToggle(context, campusRun)
            )
        }
    }
}
