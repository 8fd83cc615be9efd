package com.sellevex.idutmaterial.notification

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * Reads an exam's time text, e.g. "2026-01-10 09:00-11:00", "2026年1月10日 9:00~11:00" or
 * "1月10日 09:00-11:00" (the year then taken from today).
 */
object ExamTimeParser {
    private val FULL_DATE = Regex("""(\d{4})\s*[-/.年]\s*(\d{1,2})\s*[-/.月]\s*(\d{1,2})""")
    private val MONTH_DAY = Regex("""(\d{1,2})\s*月\s*(\d{1,2})\s*日""")
    private val CLOCK = Regex("""(\d{1,2})\s*[:：]\s*(\d{2})""")

    /** The exam's start, or null when the text holds no date or no start time. */
    fun parse(text: String, today: LocalDate): LocalDateTime? = parseRange(text, today)?.first

    /** The exam's start and, when the text gives one, its end on the same day. */
    fun parseRange(text: String, today: LocalDate): Pair<LocalDateTime, LocalDateTime?>? {
        val full = FULL_DATE.find(text)
        val date = try {
            if (full != null) {
                LocalDate.of(full.groupValues[1].toInt(), full.groupValues[2].toInt(), full.groupValues[3].toInt())
            } else {
                val md = MONTH_DAY.find(text) ?: return null
                LocalDate.of(today.year, md.groupValues[1].toInt(), md.groupValues[2].toInt())
            }
        } catch (_: Exception) {
            return null
        }
        // Times are searched after the date, so the date's digits are not read as a clock.
        val rest = text.substring((full ?: MONTH_DAY.find(text))!!.range.last + 1)
        val clocks = CLOCK.findAll(rest).mapNotNull { m ->
            runCatching { LocalTime.of(m.groupValues[1].toInt(), m.groupValues[2].toInt()) }.getOrNull()
        }.toList()
        val start = clocks.firstOrNull() ?: return null
        return date.atTime(start) to clocks.getOrNull(1)?.let { date.atTime(it) }
    }
}
