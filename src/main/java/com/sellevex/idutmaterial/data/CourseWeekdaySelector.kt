package com.sellevex.idutmaterial.data

/**
 * Typed as a Comparable selector so it can serve as a sort key.
 */
private object CourseWeekdaySelector : (ScheduleRepository.Course) -> Comparable<*> {

    override fun invoke(course: ScheduleRepository.Course): Comparable<*> = course.weekday
}
