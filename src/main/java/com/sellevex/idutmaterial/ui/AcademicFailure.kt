/*
 * Lays out a centred column with a title, a muted centred detail text, and a row of
 * caller-supplied buttons spaced 12 dp apart.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** ExamScreen's and GradeScreen's failure: title, detail and a row of [buttons], centred. */
@Composable
internal fun AcademicFailure(
    title: String,
    detail: String,
    modifier: Modifier,
    buttons: @Composable RowScope.() -> Unit,
) {
    // The 24 dp padding is added after the caller's modifier, so any size or alignment the caller
    // passes sits outside it.
    Column(modifier = modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        Spacer(Modifier.height(16.dp))
        // buttons runs in RowScope, so callers can use weight or alignment on each button.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), content = buttons)
    }
}
