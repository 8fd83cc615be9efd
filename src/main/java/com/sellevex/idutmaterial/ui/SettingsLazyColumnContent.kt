/*
 * Builds the settings list as a function applied to a LazyListScope, adding header rows and cards
 * for reminders, permissions, messages, about and debug. The MutableState fields are the caller's
 * own, so the cards can write changes back. The two permission flags are plain Booleans fixed when
 * the instance is built, so a new permission result only shows after a new instance is created.
 */
package com.sellevex.idutmaterial.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

internal class SettingsLazyColumnContent(
    private val courseReminder: MutableState<Boolean>,
    private val context: Context,
    private val examReminder: MutableState<Boolean>,
    private val notificationsAllowed: Boolean,
    private val exactAlarmsAllowed: Boolean,
    private val messageNotify: MutableState<Boolean>,
    private val messageBackground: MutableState<Boolean>,
    private val campusRun: MutableState<Boolean>,
    private val debugMode: MutableState<Boolean>
) : Function1<LazyListScope, Unit> {
    /**
     * Each item call adds one row, in display order. The SettingsScreenStaticContent rows
     * sit between the groups, so reordering calls reorders the screen.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        // Headers come ready-made from SettingsScreenStaticContent rather than being built inline
        // here.
        lazyColumn.item(content = SettingsScreenStaticContent.ReminderHeader)
        lazyColumn.item() {
            ReminderItem(
                courseReminder,
                context,
                examReminder,
            )
        }
        // PermissionItem gets only the fixed flags and the context, so nothing it does can change
        // them in this list.
        lazyColumn.item() {
            PermissionItem(
                notificationsAllowed,
                exactAlarmsAllowed,
                context,
            )
        }
        lazyColumn.item(content = SettingsScreenStaticContent.MessageHeader)
        lazyColumn.item() {
            MessageAndBackgroundCard(
                messageNotify,
                context,
                messageBackground,
                campusRun,
            )
        }
        lazyColumn.item(content = SettingsScreenStaticContent.AboutHeader)
        lazyColumn.item() {
            AboutCard(
                context,
            )
        }
        lazyColumn.item(content = SettingsScreenStaticContent.DebugHeader)
        lazyColumn.item() {
            DebugModeItem(
                debugMode,
                context,
            )
        }
    }
}
