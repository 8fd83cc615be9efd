package com.sellevex.idutmaterial.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The reminder row of the settings list: ReminderCard. */
@Composable
internal fun LazyItemScope.ReminderItem(
    courseReminder: MutableState<Boolean>,
    context: Context,
    examReminder: MutableState<Boolean>,
) {
    ReminderCard(courseReminder, context, examReminder)(this)
}
