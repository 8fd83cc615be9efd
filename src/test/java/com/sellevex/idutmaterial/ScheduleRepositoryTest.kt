/*
 * Checks that ScheduleRepository reads the signed-in student's course table from the stubbed
 * academic system, and that it treats a session the server does not know as needing login. Each
 * test first sets up sessions through AcademicSystem and AuthManager. It then calls load and
 * touchSession and inspects the parsed schedule and the requests that CampusServer recorded.
 */
package com.sellevex.idutmaterial

import androidx.test.core.app.ApplicationProvider
import com.sellevex.idutmaterial.data.AuthManager
import com.sellevex.idutmaterial.data.ScheduleRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.AcademicSystem
import stubs.CampusServer

@RunWith(stubs.CampusTestRunner::class)
class ScheduleRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    /** Signs in as the app does, with a session the campus server knows for this student. */
    private fun login(student: String, skey: String) {
        // The stub accepts only whistlekey values found in its accounts list, so the session is
        // registered there before it is saved locally; a local save alone yields NeedLogin, as the
        // second test relies on.
        AcademicSystem.addSession(student, skey)
        AuthManager.saveWhistleSession(context, skey, "测试", student, null)
    }

    @Test
    fun loadsTheStudentsOwnCourseTableWithItsCurrentWeek() {
        // Term started two weeks before this week's Monday: this is week 3.
        AcademicSystem.startTerm(2)
        login("20230001", "sk-schedule-1")

        val result = ScheduleRepository.load() as ScheduleRepository.Result.Ok
        val schedule = result.schedule
        assertEquals(3, schedule.currentWeek)
        assertEquals(18, schedule.weekCount)
        assertEquals(listOf("高等数学A", "体育", "大学物理", "程序设计基础"), schedule.courses.map { it.name })
        val physics = schedule.courses.first { it.name == "大学物理" }
        assertEquals(listOf(3, 3, 4), listOf(physics.weekday, physics.startUnit, physics.endUnit))
        // The expected set is the eight odd weeks from 1 to 15, and weeksText is expected to fold
        // that set back into one range marked as odd weeks.
        assertEquals((1..15 step 2).toSet(), physics.weeks)
        assertEquals("李华", physics.teachers)
        assertEquals("1-15周(单)", ScheduleRepository.weeksText(physics.weeks))
        assertEquals(ScheduleRepository.TimeSlot(4, "10:55", "11:40"), schedule.timeSlots.first { it.indexNo == 4 })
        assertTrue(ScheduleRepository.touchSession())
        // The session cookies go to the academic system over https only.
        val sent = CampusServer.requests.filter { "jxgl.dlut.edu.cn" in it }
        // The request list is the failure message, so every recorded request is printed when the
        // check fails; requiring at least one request to the academic host keeps the check from
        // passing with nothing sent.
        assertTrue(sent.toString(), sent.isNotEmpty() && sent.none { " http://" in it })
    }

    @Test
    fun aSessionTheServerNoLongerKnowsNeedsLogin() {
        // Saved only locally, with no AcademicSystem.addSession, so the stub finds no account for
        // this key and answers with the redirect to the login page.
        AuthManager.saveWhistleSession(context, "sk-expired", "测试", "20230001", null)

        assertTrue(ScheduleRepository.load() is ScheduleRepository.Result.NeedLogin)
        assertFalse(ScheduleRepository.touchSession())
    }
}
