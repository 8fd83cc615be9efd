/*
 * Lazy-list item that shows NotificationPermissionCard. Its action launches permissionLauncher to
 * request POST_NOTIFICATIONS, and the Boolean result goes to the launcher's own callback.
 */
package com.sellevex.idutmaterial.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MessagesScreenPermissionItem(
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        NotificationPermissionCard(
            { permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) },
        )
    }
}
