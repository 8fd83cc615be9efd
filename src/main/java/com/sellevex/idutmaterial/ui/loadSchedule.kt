/*
 * Suspends while the schedule repository loads, then returns its result; it takes no context.
 */
package com.sellevex.idutmaterial.ui

import com.sellevex.idutmaterial.data.ScheduleRepository

private suspend fun loadSchedule(): ScheduleRepository.Result = ScheduleRepository.load()
