/*
 * Draws the reminder settings as a full-width card with rounded corners and a faint tinted
 * background, and fills it with the course and exam toggle column.
 */
package com.sellevex.idutmaterial.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ReminderCard(
    private val courseReminder: MutableState<Boolean>,
    private val context: Context,
    private val examReminder: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        // The column receives the card's column scope as its argument. Both states and the context
        // pass through unchanged, so the toggles inside write to the state the caller owns.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
            ),
            content = { ReminderTogglesColumn(courseReminder, context, examReminder)(this) }
        )
    }
}
