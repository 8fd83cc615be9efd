package com.sellevex.idutmaterial

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** The back arrow of the 智慧学工 screen's top bar. */
@Suppress("FunctionName")
internal val SmartXuegongBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
}
