/*
 * Renders the permission card as one lazy list item, passing in the two permission flags and a
 * click action for each settings screen. The flags are fixed when the item is built, so the card
 * shows new values only when a new item is made.
 */
package com.sellevex.idutmaterial.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class PermissionCardItem(
    private val notificationsAllowed: Boolean,
    private val exactAlarmsAllowed: Boolean,
    private val context: Context
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        PermissionCard(
            notificationsAllowed = notificationsAllowed,
            exactAlarmsAllowed = exactAlarmsAllowed,
            onOpenNotificationSettings = OpenNotificationSettingsAction(context),
            onOpenExactAlarmSettings = OpenExactAlarmSettingsAction(context)
        )
    }
}
