package com.sellevex.idutmaterial.data

/**
 * Yields the course's startUnit as a Comparable sort key.
 */
private object CourseStartUnitSelector : (ScheduleRepository.Course) -> Comparable<*> {

    override fun invoke(course: ScheduleRepository.Course): Comparable<*> = course.startUnit
}
