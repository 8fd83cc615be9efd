/*
 * Defines a decorative Wi-Fi icon tinted with the theme's primary color, as a plain composable
 * lambda with no receiver scope.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A null contentDescription keeps the icon out of accessibility services, and because padding
 * comes before size, the 20.dp glyph fills a 40.dp footprint.
 */
@Suppress("FunctionName")
internal val HomeNetworkIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Wifi,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.primary,
        modifier = Modifier
            .padding(10.dp)
            .size(20.dp),
    )
}
