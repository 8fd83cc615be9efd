package com.sellevex.idutmaterial.data

/**
 * Yields the course name as a Comparable sort key.
 */
private object CourseNameSelector : (ScheduleRepository.Course) -> Comparable<*> {

    override fun invoke(course: ScheduleRepository.Course): Comparable<*> = course.name
}
