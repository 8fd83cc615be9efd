package com.sellevex.idutmaterial.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** The permission row of the settings list: PermissionCardItem. */
@Composable
internal fun LazyItemScope.PermissionItem(
    notificationsAllowed: Boolean,
    exactAlarmsAllowed: Boolean,
    context: Context,
) {
    PermissionCardItem(notificationsAllowed, exactAlarmsAllowed, context)(this)
}
