package com.sellevex.idutmaterial

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The 智慧学工 screen's title. */
@Suppress("FunctionName")
internal val SmartXuegongTitle: @Composable () -> Unit = { Text("智慧学工") }
