package com.sellevex.idutmaterial.ui

import androidx.compose.runtime.MutableState
import com.sellevex.idutmaterial.data.ScheduleRepository

private class ContentStateSelectCourse(
    private val selectedCourse: MutableState<ScheduleRepository.Course?>,
) : (ScheduleRepository.Course) -> Unit {
    override fun invoke(it: ScheduleRepository.Course) {
        // Only ever sets a course; this never clears the selection to null.
        selectedCourse.value = it
    }
}
