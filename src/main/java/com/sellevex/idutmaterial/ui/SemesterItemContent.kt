/*
 * Renders a semester header for a lazy list: a row with the semester name and its course count,
 * then a faint divider underneath. Only the size of semesterCourses is read, so an empty list
 * shows a zero count and never fails.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.sellevex.idutmaterial.data.GradeCourse

@Composable
fun LazyItemScope.SemesterItemContent(semester: String, semesterCourses: List<GradeCourse>) {
    // The title takes weight 1f, so it fills whatever width the count leaves and pushes the count
    // to the row's end. Arrangement.Start therefore has no spare space to place.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 10.dp, end = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // semester title
        Text(
            semester,
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall
        )
        // semester summary
        Text(
            (semesterCourses.size.toString()) + " 门",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium
        )
    }

    // divider
    Spacer(Modifier.height(4.dp))
    // The half-alpha outlineVariant colour keeps the line faint under the header.
    HorizontalDivider(
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
    )
}
