/*
 * Lays out the course and exam reminder switches in a column with a faint divider between them.
 * Each row shows its current state value. On a change, it calls a toggle object that updates that
 * state, saves the setting and asks the reminder scheduler to re-plan.
 */
package com.sellevex.idutmaterial.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ReminderTogglesColumn(
    private val courseReminder: MutableState<Boolean>,
    private val context: Context,
    private val examReminder: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column {
            // Reading courseReminder.value here makes the row recompose when that state changes.
            // The toggle object is rebuilt on each recomposition and holds only the context and
            // state it is given.
            ToggleRow(
                icon = Icons.Outlined.Alarm,
                title = "课程提醒",
                subtitle = "上课前 15 分钟发系统通知",
                checked = courseReminder.value,
                onCheckedChange = CourseReminderToggle(context, courseReminder)
            )
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
            )
            // This row mirrors the course row, reading examReminder and routing changes through
            // the exam toggle.
            ToggleRow(
                icon = Icons.Outlined.WarningAmber,
                title = "考试提醒",
                subtitle = "考试前 15 分钟发系统通知",
                checked = examReminder.value,
                onCheckedChange = ExamReminderToggle(context, examReminder)
            )
        }
    }
}
