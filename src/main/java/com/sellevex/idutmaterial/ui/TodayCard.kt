package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.EventNote
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Today's agenda beside the card balance. The agenda card opens the exam list for an exam and the
 * timetable otherwise; a running item is emphasized.
 */
@Composable
internal fun TodayCard(
    agenda: TodayCourse,
    onOpenExam: () -> Unit,
    onOpenSchedule: () -> Unit,
    onOpenEcard: () -> Unit,
    balance: String?,
    balanceMessage: String,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        HomeInfoCard(
            modifier = Modifier.weight(1f),
            icon = if (agenda.isExam) Icons.Outlined.EventNote else Icons.Outlined.Schedule,
            label = agenda.label,
            value = agenda.title,
            detail = agenda.detail,
            status = agenda.badge,
            emphasized = agenda.running,
            onClick = if (agenda.isExam) onOpenExam else onOpenSchedule,
        )
        // Without a balance the message takes the value's place, as in the network card.
        HomeInfoCard(
            modifier = Modifier.weight(1f),
            icon = Icons.Outlined.CreditCard,
            label = "玉兰卡余额",
            value = balance?.let { "¥$it" } ?: balanceMessage,
            detail = "点一下查看玉兰卡",
            status = balanceMessage.takeIf { balance != null },
            emphasized = false,
            onClick = onOpenEcard,
        )
    }
}
