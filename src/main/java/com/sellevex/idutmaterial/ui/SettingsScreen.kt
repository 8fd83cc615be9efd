/*
 * Builds the settings page from remembered state: each switch's MutableState is seeded once from
 * storage, while the notification and exact-alarm permission flags are plain values worked out
 * again on every recomposition. All of this, with the context, goes to SettingsLazyColumnContent
 * for the list rows, inside a Scaffold whose top bar holds the back button.
 */
package com.sellevex.idutmaterial.ui

import android.app.AlarmManager
import android.os.Build
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import com.sellevex.idutmaterial.data.AppSettings
import com.sellevex.idutmaterial.data.Diagnostics

/**
 * The settings page: every switch starts from its stored value (AppSettings, Diagnostics) and the
 * toggle classes store and apply each change.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    // remember reads storage only on first composition, so a value changed outside these states
    // shows only after the screen leaves composition and comes back.
    val courseReminder = remember { mutableStateOf(AppSettings.isCourseReminderEnabled(context)) }
    val examReminder = remember { mutableStateOf(AppSettings.isExamReminderEnabled(context)) }
    val messageNotify = remember { mutableStateOf(AppSettings.isMessageNotifyEnabled(context)) }
    val messageBackground = remember { mutableStateOf(AppSettings.isMessageBackgroundEnabled(context)) }
    val campusRun = remember { mutableStateOf(AppSettings.isCampusRunMonitoringEnabled(context)) }
    // Debug mode is stored by Diagnostics, not AppSettings.
    val debugMode = remember { mutableStateOf(Diagnostics.enabled(context)) }
    // Plain reads, taken again whenever the screen recomposes.
    val notificationsAllowed = NotificationManagerCompat.from(context).areNotificationsEnabled()
    // Below Android 12 exact alarms need no grant, so the short-circuit counts them as allowed and
    // never calls canScheduleExactAlarms, which exists only from API 31.
    val exactAlarmsAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    // The Scaffold's inner padding goes onto the LazyColumn so that the first row starts below the
    // top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("设置") },
                navigationIcon = { SettingsBackButtonContent(onNavigateBack)() },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            content = SettingsLazyColumnContent(
                courseReminder, context, examReminder, notificationsAllowed, exactAlarmsAllowed,
                messageNotify, messageBackground, campusRun, debugMode,
            ),
        )
    }
}
