/*
 * Keeps five on/off switches for course reminders, exam reminders, message notifications,
 * background messaging and campus-run monitoring in one private SharedPreferences file. Each
 * getter reads its key again on every call and returns true when the key was never written, so a
 * fresh install starts with every switch on. Setters save with apply(), which updates the
 * in-memory value at once and writes to disk in the background. anyReminderEnabled combines only
 * the two reminder switches.
 */
package com.sellevex.idutmaterial.data

import android.content.Context

/**
 * 通知/后台服务的轻量持久化开关。本类只存开关，不读写任何身份信息。
 */
object AppSettings {
    /**
     * Renaming this file or any key below loses the saved choices, and they then read back as the
     * default true.
     */
    private const val PREFS = "app_settings"
    private const val KEY_COURSE_REMINDER = "course_reminder"
    private const val KEY_EXAM_REMINDER = "exam_reminder"
    private const val KEY_MESSAGE_NOTIFY = "message_notify"
    private const val KEY_MESSAGE_BACKGROUND = "message_background"
    private const val KEY_CAMPUS_RUN_MONITORING = "campus_run_monitoring"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A missing key counts as enabled; only an explicit false turns the feature off.
     */
    fun isCourseReminderEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_COURSE_REMINDER, true)
    fun setCourseReminderEnabled(context: Context, enabled: Boolean) =
        prefs(context).edit().putBoolean(KEY_COURSE_REMINDER, enabled).apply()

    fun isExamReminderEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_EXAM_REMINDER, true)
    fun setExamReminderEnabled(context: Context, enabled: Boolean) =
        prefs(context).edit().putBoolean(KEY_EXAM_REMINDER, enabled).apply()

    fun isMessageNotifyEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_MESSAGE_NOTIFY, true)
    fun setMessageNotifyEnabled(context: Context, enabled: Boolean) =
        prefs(context).edit().putBoolean(KEY_MESSAGE_NOTIFY, enabled).apply()

    fun isMessageBackgroundEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_MESSAGE_BACKGROUND, true)
    fun setMessageBackgroundEnabled(context: Context, enabled: Boolean) =
        prefs(context).edit().putBoolean(KEY_MESSAGE_BACKGROUND, enabled).apply()

    fun isCampusRunMonitoringEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_CAMPUS_RUN_MONITORING, true)
    fun setCampusRunMonitoringEnabled(context: Context, enabled: Boolean) =
        prefs(context).edit().putBoolean(KEY_CAMPUS_RUN_MONITORING, enabled).apply()

    /** 课程提醒或考试提醒任一开启。 */
    fun anyReminderEnabled(context: Context): Boolean =
        isCourseReminderEnabled(context) ||
            isExamReminderEnabled(context)
}
