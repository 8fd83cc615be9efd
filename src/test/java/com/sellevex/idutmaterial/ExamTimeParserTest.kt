/*
 * Feeds ExamTimeParser fixed strings with a fixed reference date. The checks cover full dates,
 * month-and-day forms, time ranges and inputs that must give null.
 */
package com.sellevex.idutmaterial

import com.sellevex.idutmaterial.notification.ExamTimeParser
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ExamTimeParserTest {
    /**
     * With a fixed reference date, a date without a year resolves to a known year, here 2026.
     */
    private val today = LocalDate.of(2026, 12, 16)

    @Test
    fun readsDateAndStartEndInTheFormsTheExamPageUses() {
        assertEquals(
            LocalDateTime.of(2027, 1, 8, 9, 0) to LocalDateTime.of(2027, 1, 8, 11, 0),
            ExamTimeParser.parseRange("2027-01-08 09:00~11:00", today),
        )
        // Month and day only: the year is today's; a single clock gives no end.
        assertEquals(LocalDateTime.of(2026, 12, 20, 8, 30) to null, ExamTimeParser.parseRange("12月20日 8:30", today))
        // parse returns only the start of a range, so 14:00-16:00 gives 14:00.
        assertEquals(LocalDateTime.of(2027, 1, 9, 14, 0), ExamTimeParser.parse("2027年1月9日 14:00-16:00", today))
    }

    @Test
    fun noDateNoTimeOrAnImpossibleDateGivesNothing() {
        assertNull(ExamTimeParser.parse("09:00-11:00", today))
        assertNull(ExamTimeParser.parse("2027-01-08", today))
        // February 30 does not exist, and the parser gives null instead of rolling the date over.
        assertNull(ExamTimeParser.parse("2月30日 09:00", today))
    }
}
