/*
 * Shows the app's name and installed versionName in a small column, pointing users to 「我的」 to
 * check for updates.
 */
package com.sellevex.idutmaterial.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The about card's body: the installed version, the one UpdateManager checks against. */
@Composable
internal fun AboutCardContent(context: Context) {
    // Read directly on each composition; a null versionName shows as "版本 " with no number, the
    // same empty value UpdateManager compares with.
    val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    Column(Modifier.padding(16.dp)) {
        Text("My大工", style = MaterialTheme.typography.titleSmall)
        Text(
            "版本 $version · 在「我的」中检查更新",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
