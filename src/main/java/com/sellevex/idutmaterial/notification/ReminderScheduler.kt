/*
 * Keeps a local JSON cache of the course timetable and exam records in SharedPreferences and turns
 * it into reminder alarms. Each update entry point writes its cache first and then calls
 * scheduleUpcoming. That method builds events that fire 15 minutes before a start inside a 14-day
 * window, cancels the alarms recorded by the previous run, and registers one AlarmManager alarm
 * per event aimed at ReminderReceiver. It then stores the request codes it set so the next run can
 * cancel them, and arms a daily repeating alarm that triggers a rebuild. The stored code list is
 * the only record of live reminder alarms, so the cancel-then-set order must be kept.
 */
package com.sellevex.idutmaterial.notification

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.sellevex.idutmaterial.ExamActivity
import com.sellevex.idutmaterial.ScheduleActivity
import com.sellevex.idutmaterial.data.AppSettings
import com.sellevex.idutmaterial.data.ExamData
import com.sellevex.idutmaterial.data.ExamRecord
import com.sellevex.idutmaterial.data.ScheduleRepository
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * 提醒调度器：
 * - 聚合【课程】与【考试】事件，计算出"未来 14 天内、开始前 15 分钟"的触发时间；
 * - 通过 AlarmManager 为每个事件设置独立的精确(或非精确)一次性闹钟；
 * - 每天 00:05 通过重复闹钟刷新一次，保持 14 天窗口范围。
 *
 * 课程表与考试数据保存在本地缓存中，因此离线时也能继续提醒。
 */
object ReminderScheduler {

    /**
     * A single preferences file holds the timetable cache, the exam cache and the list of request
     * codes from the last scheduling run.
     */
    private const val PREFS = "reminder_store"
    private const val KEY_SCHEDULE = "schedule"
    private const val KEY_EXAMS = "exams"
    /**
     * Holds a JSON array of the request codes that were set successfully. cancelScheduled reads
     * this array and then removes the key.
     */
    private const val KEY_CODES = "scheduled_codes"

    /**
     * Reminder intents share this action and differ only by request code, so cancelScheduled can
     * rebuild a matching PendingIntent without the extras.
     */
    private const val ACTION_REMIND = "com.sellevex.idutmaterial.action.REMIND"
    private const val ACTION_RESCHEDULE = "com.sellevex.idutmaterial.action.RESCHEDULE_REMINDERS"

    /**
     * Lead time is 15 minutes, which is 900,000 ms subtracted from each start time. The horizon is
     * 14 × DAY_MS = 1,209,600,000 ms ahead of now.
     */
    private const val LEAD_MINUTES = 15L
    private const val HORIZON_DAYS = 14L
    private const val DAY_MS = 24L * 60 * 60 * 1000
    /**
     * A fixed request code paired with ACTION_RESCHEDULE gives the daily alarm one PendingIntent
     * identity, so re-arming it replaces the existing alarm instead of adding another.
     */
    private const val RESCHEDULE_REQUEST = 6100

    // ---- 数据更新入口 ----

    /** 保存课程表，然后重新调度。 */
    fun updateSchedule(context: Context, schedule: ScheduleRepository.Schedule) {
        // The cache is saved before scheduling because buildEvents reads only from the cache and
        // never from the argument.
        saveSchedule(context, schedule)
        scheduleUpcoming(context)
    }

    /** 保存考试数据，然后重新调度。 */
    fun updateExam(context: Context, data: ExamData) {
        saveExams(context, data.records)
        scheduleUpcoming(context)
    }

    /** 设置变化后：提醒全部关闭则取消所有闹钟，否则重新调度。 */
    fun onSettingsChanged(context: Context) {
        // Once every reminder type is off, both the per-event alarms and the daily refresh are
        // removed, so nothing wakes the app again until a setting is turned back on.
        if (!AppSettings.anyReminderEnabled(context)) {
            cancelScheduled(context)
            cancelDailyReschedule(context)
        } else {
            scheduleUpcoming(context)
        }
    }

    /**
     * 聚合所有事件，重新调度未来 14 天内的提醒，并设置每日刷新闹钟。
     * 可反复调用。
     */
    fun scheduleUpcoming(context: Context) {
        // Notification channels are created before any alarm is set, so a reminder that fires soon
        // after still has a channel to post to.
        ReminderNotifications.ensureChannels(context)
        if (!AppSettings.anyReminderEnabled(context)) {
            cancelScheduled(context)
            cancelDailyReschedule(context)
            return
        }

        // Events are computed before the old alarms are cancelled. Both steps read preferences but
        // touch different keys.
        val events = buildEvents(context)

        // 先取消上一次设置的所有闹钟
        cancelScheduled(context)

        // cancelScheduled has just removed KEY_CODES, so this run starts a fresh list.
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val scheduledCodes = JSONArray()
        val am = context.getSystemService(AlarmManager::class.java)

        for (event in events) {
            val pending = reminderPending(context, event)
            // On API 31+ exact alarms are used only while the exact-alarm permission is granted.
            // Otherwise, and on every older version, the inexact idle-allowed variant is used, and
            // the system may deliver it late. Any exception is caught, and that event's code is
            // left out of the list.
            val scheduled = runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && am.canScheduleExactAlarms()) {
                    am.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP, event.triggerAt, pending,
                    )
                } else {
                    am.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP, event.triggerAt, pending,
                    )
                }
            }
            if (scheduled.isSuccess) scheduledCodes.put(event.requestCode)
        }

        // apply() updates the in-memory preferences at once, so a following cancel sees this list
        // even before the write reaches disk.
        prefs.edit().putString(KEY_CODES, scheduledCodes.toString()).apply()
        // 设置每日刷新，保持 14 天窗口范围
        ensureDailyReschedule(context)
    }

    /** 使用本地缓存重新计算并调度所有事件。 */
    fun scheduleFromStored(context: Context) {
        scheduleUpcoming(context)
    }

    /** 应用启动时确保通知渠道与调度已建立。 */
    fun onAppStart(context: Context) {
        ReminderNotifications.ensureChannels(context)
        scheduleUpcoming(context)
    }

    // ---- 事件聚合 ----

    private fun buildEvents(context: Context): List<Event> {
        val now = System.currentTimeMillis()
        // Example: if now is 1,000,000 ms, the horizon is 1,210,600,000 ms. Triggers after this
        // point are left for a later daily refresh.
        val horizon = now + HORIZON_DAYS * DAY_MS
        val all = mutableListOf<Event>()
        if (AppSettings.isCourseReminderEnabled(context)) {
            all += buildCourseEvents(context, now, horizon)
        }
        if (AppSettings.isExamReminderEnabled(context)) {
            all += buildExamEvents(context, now, horizon)
        }
        // Events are sorted by trigger time. This affects only the order in which alarms are
        // registered.
        return all.sortedBy { it.triggerAt }
    }

    private fun buildCourseEvents(context: Context, now: Long, horizon: Long): List<Event> {
        val cache = loadSchedule(context) ?: return emptyList()
        val zone = ZoneId.systemDefault()

        // 计算保存时间所在周的周一，再回推到第 1 周的周一作为基准
        val savedDate = Instant.ofEpochMilli(cache.savedAt).atZone(zone).toLocalDate()
        // Week 1's Monday is derived from the save date and the week number reported then. For
        // example, a save on a Wednesday with currentWeek 3 first steps back 2 days to that week's
        // Monday, then 2 weeks back, giving the Monday of week 1.
        val anchorMonday = savedDate
            .minusDays((savedDate.dayOfWeek.value - 1).toLong())
            .minusWeeks((cache.currentWeek - 1).toLong())
        val today = LocalDate.now(zone)

        val events = mutableListOf<Event>()
        for (course in cache.courses) {
            // Courses are skipped if their start unit has no slot or the start clock cannot be
            // parsed. A missing end slot only drops the "-end" part of the text.
            val startClock = cache.timeSlots[course.startUnit]?.start ?: continue
            val startTime = parseClock(startClock) ?: continue
            val endClock = cache.timeSlots[course.endUnit]?.end

            // 遍历第 1 到 40 周，只保留从今天起 HORIZON_DAYS 天内的日期
            for (week in 1..40) {
                // When weeksAll is set or the week set is empty, the course counts in every week
                // from 1 to 40.
                if (!course.weeksAll && course.weeks.isNotEmpty() && week !in course.weeks) continue
                // Weekday 1 maps to Monday. For example, week 3 and weekday 5 give anchorMonday +
                // 14 + 4 days, which is the Friday of week 3.
                val day = anchorMonday
                    .plusWeeks((week - 1).toLong())
                    .plusDays((course.weekday - 1).toLong())
                // This is a coarse filter by calendar date covering today through today + 14 days.
                // The exact millisecond check follows.
                if (day < today || day > today.plusDays(HORIZON_DAYS)) continue

                val startAt = day.atTime(startTime).atZone(zone).toInstant().toEpochMilli()
                val triggerAt = startAt - LEAD_MINUTES * 60 * 1000
                // Only triggers that are still in the future and not past the horizon are kept.
                // For example, an 08:00 class seen at 07:50 has an 07:45 trigger, so it is
                // skipped.
                if (triggerAt <= now || triggerAt > horizon) continue

                // Blank room or teacher values drop out, leaving just the other value or an empty
                // detail.
                val detail = listOf(course.room, course.teachers).filter { it.isNotBlank() }.joinToString(" · ")
                // Produces text such as "3月5日 08:00-08:45", or just the start time when no end
                // clock is known.
                val startText = day.format(DateTimeFormatter.ofPattern("M月d日")) + " " + startClock +
                    (if (!endClock.isNullOrBlank()) "-$endClock" else "")
                events += Event(
                    type = "course",
                    title = course.name,
                    detail = detail,
                    startText = startText,
                    startAt = startAt,
                    triggerAt = triggerAt,
                    // 以课程名+开始时间+地点生成稳定的请求码
                    requestCode = stableCode("course:${course.name}:$startAt:${course.room}"),
                )
            }
        }
        // Rows with the same name, start instant and room collapse into one event, so no
        // PendingIntent is set twice in one run.
        return events.distinctBy { it.requestCode }
    }

    private fun buildExamEvents(context: Context, now: Long, horizon: Long): List<Event> {
        val records = loadExams(context)
        val zone = ZoneId.systemDefault()
        val events = mutableListOf<Event>()
        for (record in records) {
            // Records whose time text ExamTimeParser cannot resolve, given today's date, produce
            // no reminder.
            val start = ExamTimeParser.parse(record.examTime, LocalDate.now(zone)) ?: continue
            val startAt = start.atZone(zone).toInstant().toEpochMilli()
            val triggerAt = startAt - LEAD_MINUTES * 60 * 1000
            val title = record.courseName
            // Exams that have already started, whose trigger has already passed, or whose trigger
            // lies beyond the 14-day horizon are dropped.
            if (startAt <= now || triggerAt > horizon || triggerAt <= now) continue
            // The seat gets a "座位 " prefix. Seats cached as blank were restored as null and are
            // left out.
            val detail = listOf(record.place, record.seat?.let { "座位 $it" })
                .filter { !it.isNullOrBlank() }.joinToString(" · ")
            val startText = start.format(DateTimeFormatter.ofPattern("M月d日 HH:mm"))
            // Arguments are positional and follow Event's declaration order: type, title, detail,
            // startText, startAt, triggerAt, requestCode.
            events += Event("exam", title, detail, startText, startAt, triggerAt,
                stableCode("exam:${record.courseName}:$startAt:${record.place}"))
        }
        return events.distinctBy { it.requestCode }
    }

    // ---- 持久化缓存 ----

    private fun saveSchedule(context: Context, schedule: ScheduleRepository.Schedule) {
        val root = JSONObject()
        // This save time becomes the reference date that buildCourseEvents uses to map week
        // numbers onto calendar dates.
        root.put("savedAt", System.currentTimeMillis())
        // A null current week is stored as 0. loadSchedule treats 0 as no usable cache, so no
        // course reminders are built.
        root.put("currentWeek", schedule.currentWeek ?: 0)
        val realSlots = JSONArray()
        for (slot in schedule.timeSlots) {
            realSlots.put(JSONObject().apply {
                put("index", slot.indexNo)
                put("start", slot.start)
                put("end", slot.end)
            })
        }
        root.put("timeSlots", realSlots)
        val courses = JSONArray()
        for (course in schedule.courses) {
            courses.put(JSONObject().apply {
                put("name", course.name)
                put("weekday", course.weekday)
                put("startUnit", course.startUnit)
                put("endUnit", course.endUnit)
                // Null room and teacher values are stored as empty strings, so the blank filter in
                // buildCourseEvents drops them.
                put("room", course.room ?: "")
                put("teachers", course.teachers ?: "")
                put("weeksAll", course.weeksAll)
                put("weeks", JSONArray(course.weeks.toList()))
            })
        }
        root.put("courses", courses)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_SCHEDULE, root.toString()).apply()
    }

    /**
     * Holds the parsed timetable cache. timeSlots is keyed by slot index so that a course's
     * startUnit and endUnit can be looked up directly.
     */
    private data class CourseCache(
        val savedAt: Long,
        val currentWeek: Int,
        val timeSlots: Map<Int, ScheduleRepository.TimeSlot>,
        val courses: List<CourseRow>,
    )

    private data class CourseRow(
        val name: String,
        val weekday: Int,
        val startUnit: Int,
        val endUnit: Int,
        val room: String,
        val teachers: String,
        val weeks: Set<Int>,
        val weeksAll: Boolean,
    )

    /**
     * Returns null when nothing is stored, when the JSON cannot be parsed, or when the stored week
     * is 0 or less. Missing fields fall back to 0, "" or false.
     */
    private fun loadSchedule(context: Context): CourseCache? {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_SCHEDULE, null) ?: return null
        return runCatching {
            val root = JSONObject(raw)
            val week = root.optInt("currentWeek", 0)
            if (week <= 0) return@runCatching null
            val slots = mutableMapOf<Int, ScheduleRepository.TimeSlot>()
            val slotArr = root.optJSONArray("timeSlots")
            if (slotArr != null) {
                for (i in 0 until slotArr.length()) {
                    val obj = slotArr.optJSONObject(i) ?: continue
                    // If two slots share an index, the later one overwrites the earlier one in the
                    // map.
                    val index = obj.optInt("index")
                    slots[index] = ScheduleRepository.TimeSlot(index, obj.optString("start"), obj.optString("end"))
                }
            }
            val courses = mutableListOf<CourseRow>()
            val arr = root.optJSONArray("courses")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val weeks = mutableSetOf<Int>()
                    val weekArr = obj.optJSONArray("weeks")
                    // Entries that are not integers read as 0, and week 0 never falls within the
                    // 1..40 loop.
                    if (weekArr != null) for (j in 0 until weekArr.length()) weeks += weekArr.optInt(j)
                    courses += CourseRow(
                        name = obj.optString("name"),
                        weekday = obj.optInt("weekday"),
                        startUnit = obj.optInt("startUnit"),
                        endUnit = obj.optInt("endUnit"),
                        room = obj.optString("room"),
                        teachers = obj.optString("teachers"),
                        weeks = weeks,
                        weeksAll = obj.optBoolean("weeksAll", false),
                    )
                }
            }
            CourseCache(root.optLong("savedAt", 0L), week, slots, courses)
        }.getOrNull()
    }

    /**
     * The cache keeps only the fields the reminders need. A null seat or type is stored as "".
     */
    private fun saveExams(context: Context, records: List<ExamRecord>) {
        val arr = JSONArray()
        for (record in records) {
            arr.put(JSONObject().apply {
                put("courseName", record.courseName)
                put("examTime", record.examTime)
                put("place", record.place)
                put("seat", record.seat ?: "")
                put("type", record.type ?: "")
            })
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_EXAMS, arr.toString()).apply()
    }

    /**
     * Returns an empty list when nothing is stored or when parsing fails anywhere in the array.
     */
    private fun loadExams(context: Context): List<ExamRecord> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_EXAMS, null) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            val list = mutableListOf<ExamRecord>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                // Fields that this cache does not store are passed as null.
                list += ExamRecord(
                    obj.optString("courseName"),
                    null,
                    obj.optString("examTime"),
                    obj.optString("place"),
                    obj.optString("seat").takeIf { it.isNotBlank() },
                    obj.optString("type").takeIf { it.isNotBlank() },
                    null,
                    null,
                )
            }
            list
        }.getOrNull() ?: emptyList()
    }

    // ---- AlarmManager 调度 ----

    private fun reminderPending(context: Context, event: Event): PendingIntent {
        // The extras carry the notification text to ReminderReceiver. They are not part of
        // PendingIntent matching.
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            action = ACTION_REMIND
            putExtra("type", event.type)
            putExtra("title", event.title)
            putExtra("detail", event.detail)
            putExtra("startText", event.startText)
        }
        // With FLAG_UPDATE_CURRENT, an existing PendingIntent with the same code gets the new
        // extras. FLAG_IMMUTABLE is required for PendingIntents on API 31 and later.
        return PendingIntent.getBroadcast(
            context, event.requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** 根据上次保存的 requestCode 列表逐一取消之前的闹钟。 */
    private fun cancelScheduled(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java)
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_CODES, null) ?: return
        // Each stored code is rebuilt into a PendingIntent with the same receiver, action and
        // request code, so it matches the one that was set. Parse errors are caught.
        runCatching {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val code = arr.optInt(i)
                val intent = Intent(context, ReminderReceiver::class.java).setAction(ACTION_REMIND)
                val pending = PendingIntent.getBroadcast(
                    context, code, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                am.cancel(pending)
            }
        }
        // The code list is cleared even if cancellation threw, so it never carries over into the
        // next run.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_CODES).apply()
    }

    private fun ensureDailyReschedule(context: Context) {
        if (!AppSettings.anyReminderEnabled(context)) return
        val am = context.getSystemService(AlarmManager::class.java)
        val pending = dailyPending(context)
        val firstTrigger = nextRescheduleMillis()
        runCatching {
            // Repeats roughly once per DAY_MS. Each call re-arms the same PendingIntent, which
            // moves the first trigger to the next 00:05 rather than adding a second repeating
            // alarm.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstTrigger, DAY_MS, pending)
        }
    }

    private fun cancelDailyReschedule(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java)
        runCatching { am.cancel(dailyPending(context)) }
    }

    /**
     * The fixed request code and the separate action keep this intent from matching any reminder
     * PendingIntent.
     */
    private fun dailyPending(context: Context): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java).setAction(ACTION_RESCHEDULE)
        return PendingIntent.getBroadcast(
            context, RESCHEDULE_REQUEST, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** 计算下一次 00:05（明天）的时间。 */
    private fun nextRescheduleMillis(): Long {
        // Always aims at 00:05 tomorrow. For example, a call at 23:00 on Monday returns Tuesday
        // 00:05. The extra day is added only if that time has already passed.
        val zone = ZoneId.systemDefault()
        val today = ZonedDateTime.now(zone).toLocalDate()
        var target = today.plusDays(1).atTime(0, 5).atZone(zone)
        if (target.toInstant().toEpochMilli() <= System.currentTimeMillis()) {
            target = target.plusDays(1)
        }
        return target.toInstant().toEpochMilli()
    }

    /**
     * Uses only the first five characters, so "08:00:00" parses as 08:00. A single-digit hour such
     * as "8:00" fails and gives null.
     */
    private fun parseClock(value: String): LocalTime? =
        runCatching { LocalTime.parse(value.take(5)) }.getOrNull()

    private fun stableCode(key: String): Int {
        // The code is derived from the key's hash, so the same course or exam at the same instant
        // and place gets the same code on every run.
        val code = kotlin.math.abs(key.hashCode())
        // 避免请求码为 0
        return if (code == 0) 1 else code
    }

    /** 打开课程表页面。 */
    fun openSchedule(context: Context) {
        // FLAG_ACTIVITY_NEW_TASK is set so the page can be opened from a context that is not an
        // Activity.
        val intent = Intent(context, ScheduleActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /** 打开考试页面。 */
    fun openExam(context: Context) {
        val intent = Intent(context, ExamActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * A single reminder. startAt and triggerAt are epoch milliseconds, with triggerAt equal to
     * startAt minus 900,000. requestCode serves as both the PendingIntent identity and the entry
     * saved under KEY_CODES.
     */
    private data class Event(
        val type: String,
        val title: String,
        val detail: String,
        val startText: String,
        val startAt: Long,
        val triggerAt: Long,
        val requestCode: Int,
    )
}
