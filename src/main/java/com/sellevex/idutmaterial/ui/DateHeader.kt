package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Top of the home page: today's date and weekday, already formatted by HomeScreen. */
@Composable
internal fun DateHeader(today: String) {
    Column {
        Text(
            today,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text("今天", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
    }
}
