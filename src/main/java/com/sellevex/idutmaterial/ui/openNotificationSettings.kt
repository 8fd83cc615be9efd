package com.sellevex.idutmaterial.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings

/** Opens this app's page of the system notification settings. */
internal fun openNotificationSettings(context: Context) {
    context.startActivity(
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}
