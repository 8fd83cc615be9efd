/*
 * Shows the course at index as a card. Index must lie within items, or the list lookup throws.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.sellevex.idutmaterial.data.GradeCourse

@Composable
fun LazyItemScope.GradeItemContent(
    items: List<GradeCourse>,
    index: Int,
) {
    GradeCard(items[index])
}
