package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Says which system permissions the reminders still lack, with a button to each settings page;
 * shows nothing once both are granted.
 */
@Composable
internal fun PermissionCard(
    notificationsAllowed: Boolean,
    exactAlarmsAllowed: Boolean,
    onOpenNotificationSettings: () -> Unit,
    onOpenExactAlarmSettings: () -> Unit,
) {
    if (notificationsAllowed && exactAlarmsAllowed) return
    Card(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
    ) {
        Column(Modifier.padding(16.dp)) {
            if (!notificationsAllowed) {
                Text("通知权限未开启，提醒和消息通知不会显示", style = MaterialTheme.typography.bodyMedium)
                TextButton(onClick = onOpenNotificationSettings) { Text("去开启通知") }
            }
            if (!exactAlarmsAllowed) {
                Text("未允许精确闹钟，提醒可能推迟", style = MaterialTheme.typography.bodyMedium)
                TextButton(onClick = onOpenExactAlarmSettings) { Text("去允许精确闹钟") }
            }
        }
    }
}
