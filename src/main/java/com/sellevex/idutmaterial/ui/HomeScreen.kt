/*
 * Builds the home screen as one lazy column: a date header, a today card that pairs one chosen
 * class or exam with the campus card balance, a traffic card, a login prompt when logged out, and
 * an editable row of shortcuts. The schedule, balance and exam loaders are keyed on refreshKey and
 * loggedIn. The traffic loader is keyed on refreshKey alone, and the web balance fallback on a
 * needWebBalance flag that the balance loader sets. Balance and traffic show cached values first,
 * then refresh, and fall back to web readers bridged through a CompletableDeferred with a timeout.
 * The private functions at the end reduce courses and exams to the single TodayCourse shown, using
 * a clock state that ticks every 30 seconds.
 */
package com.sellevex.idutmaterial.ui

import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.sellevex.idutmaterial.data.CampusModule
import com.sellevex.idutmaterial.data.CardRepository
import com.sellevex.idutmaterial.data.ExamData
import com.sellevex.idutmaterial.data.HomeShortcutStore
import com.sellevex.idutmaterial.data.ModuleCatalog
import com.sellevex.idutmaterial.data.NetworkRepository
import com.sellevex.idutmaterial.data.OfficialServiceStore
import com.sellevex.idutmaterial.data.ScheduleRepository
import com.sellevex.idutmaterial.notification.ExamTimeParser
import com.sellevex.idutmaterial.notification.ReminderScheduler
import com.sellevex.idutmaterial.web.AcademicKind
import com.sellevex.idutmaterial.web.AcademicWebReader
import com.sellevex.idutmaterial.web.CardBalanceWebReader
import com.sellevex.idutmaterial.web.NetworkWebReader
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 24-hour hours and minutes, so a slot starting at 8:05 prints as "08:05". Used for the time range
 * in each course line.
 */
private val SHORT_TIME = DateTimeFormatter.ofPattern("HH:mm")

/** 首页：今日日程、校园卡余额、校园网流量与常用快捷入口。 */
@Composable
fun HomeScreen(
    loggedIn: Boolean,
    refreshKey: Int,
    onOpenModule: (CampusModule) -> Unit,
    onLogin: () -> Unit,
) {
    val context = LocalContext.current
    // Month, day and full weekday name, formatted with the Chinese locale so the weekday comes out
    // in Chinese.
    val today = LocalDate.now().format(
        DateTimeFormatter.ofPattern("M月d日  EEEE", Locale.CHINA)
    )
    // byId results are used through ?.let below, so a lookup that finds nothing makes the matching
    // tap do nothing instead of failing.
    val scheduleModule = ModuleCatalog.byId("schedule")
    val ecardModule = ModuleCatalog.byId("ecard")
    val networkModule = ModuleCatalog.byId("network")
    val examModule = ModuleCatalog.byId("exam")

    // Read once per composition lifetime and not keyed on refreshKey. Edits below write both this
    // state and the store, so the two stay in step.
    var shortcutIds by remember { mutableStateOf(HomeShortcutStore.load(context)) }
    // Rebuilt whenever refreshKey changes, so official services saved elsewhere appear after a
    // refresh.
    val modules = remember(refreshKey) {
        ModuleCatalog.modules + OfficialServiceStore.load(context)
    }
    // Ids with no matching module are skipped here but stay in shortcutIds. Their order follows
    // shortcutIds, not the catalog.
    val shortcuts = remember(shortcutIds, modules) {
        shortcutIds.mapNotNull { id -> modules.firstOrNull { it.id == id } }
    }
    var showShortcutEditor by remember { mutableStateOf(false) }

    var schedule by remember { mutableStateOf<ScheduleRepository.Schedule?>(null) }
    // The "正在" prefix in this message is what todayAgenda checks to tell loading apart from a
    // failed or missing schedule.
    var scheduleMsg by remember { mutableStateOf(if (loggedIn) "正在读取课表…" else "登录后查看今天课程") }

    var balance by remember { mutableStateOf<String?>(null) }
    var balanceMsg by remember { mutableStateOf(if (loggedIn) "正在同步余额…" else "登录后查看") }
    var now by remember { mutableStateOf(LocalTime.now()) }
    // Set by the balance loader only when it needs a login and no balance is known yet. This
    // starts the web balance effect, which clears the flag when it finishes.
    var needWebBalance by remember { mutableStateOf(false) }
    var networkStatus by remember { mutableStateOf<NetworkRepository.Status?>(null) }
    var networkMsg by remember { mutableStateOf("正在读取流量…") }
    var examData by remember { mutableStateOf<ExamData?>(null) }
    var examReader by remember { mutableStateOf<AcademicWebReader?>(null) }
    // The web readers in flight are kept in state so later runs and onDispose can cancel them. The
    // identity checks below clear them only if no newer reader has replaced them.
    var netWebReader by remember { mutableStateOf<NetworkWebReader?>(null) }

    // 今日课程需要知道当前时间，用来隐藏已结束的课。
    LaunchedEffect(Unit) {
        // Runs until the effect leaves composition. Each update recomposes the screen, so a class
        // that ended drops out of the agenda within 30 seconds.
        while (true) {
            delay(30_000)
            now = LocalTime.now()
        }
    }

    // A change of refreshKey or loggedIn cancels a load still in progress and starts a new one.
    // Logging out clears the schedule and balance at once.
    LaunchedEffect(refreshKey, loggedIn) {
        if (!loggedIn) {
            schedule = null
            scheduleMsg = "登录后查看今天课程"
            balance = null
            balanceMsg = "登录后查看"
            return@LaunchedEffect
        }
        schedule = null
        scheduleMsg = "正在读取课表…"
        when (val r = withContext(Dispatchers.IO) { ScheduleRepository.load() }) {
            is ScheduleRepository.Result.Ok -> {
                schedule = r.schedule
                scheduleMsg = ""
                // Only a successful load updates the reminder schedule. NeedLogin and Error leave
                // any reminders already set untouched.
                ReminderScheduler.updateSchedule(context, r.schedule)
            }
            is ScheduleRepository.Result.NeedLogin -> {
                schedule = null
                scheduleMsg = "登录教务系统后显示"
            }
            is ScheduleRepository.Result.Error -> {
                schedule = null
                scheduleMsg = "课表暂时没读到"
            }
        }
    }

    // 先展示上次同步过的余额（秒开）
    LaunchedEffect(refreshKey, loggedIn) {
        if (!loggedIn) {
            balanceMsg = "登录后查看"
            return@LaunchedEffect
        }
        // A cached balance is shown right away. The load below then either replaces it, or leaves
        // it showing with its "last synced" label.
        CardRepository.cached(context)?.let {
            balance = it.balance
            balanceMsg = "上次同步"
        } ?: run {
            balanceMsg = "正在同步余额…"
        }
        // 自动尝试刷新余额；只有需要登录且还没有余额时才改用网页读取。
        when (val result = withContext(Dispatchers.IO) { CardRepository.load(context) }) {
            is CardRepository.Result.Ok -> {
                balance = result.info.balance
                balanceMsg = ""
            }
            is CardRepository.Result.NeedLogin -> if (balance == null) {
                balanceMsg = "正在同步余额…"
                needWebBalance = true
            }
            is CardRepository.Result.Error -> if (balance == null) {
                balanceMsg = "余额暂时没读到"
            }
        }
    }

    // Keyed on the flag as well, so clearing it at the end restarts this effect, which then
    // returns at once on the guard. Logging out also restarts it, and the finally below cancels
    // the running reader.
    LaunchedEffect(needWebBalance, loggedIn) {
        if (!needWebBalance || !loggedIn) return@LaunchedEffect
        val activity = context as? ComponentActivity ?: return@LaunchedEffect
        // Whichever callback fires first completes the deferred. Later complete calls have no
        // effect, so the reader's first answer wins.
        val deferred = CompletableDeferred<String?>()
        val reader = CardBalanceWebReader(
            activity = activity,
            onBalance = { deferred.complete(it) },
            onError = { deferred.complete(null) },
        )
        reader.start()
        // Bounded at 15 s. The reader is cancelled afterwards whether it answered, timed out or the
        // effect was cancelled.
        val value = try { withTimeoutOrNull(15_000) { deferred.await() } } finally { reader.cancel() }
        // A blank or null answer counts as a failure, the same as a timeout or onError. Only a
        // non-blank value is cached and shown.
        if (!value.isNullOrBlank()) {
            CardRepository.cache(context, value)
            balance = value
            balanceMsg = "已同步"
        } else if (balance == null) {
            balanceMsg = "打开玉兰卡同步"
        }
        needWebBalance = false
    }

    // 先展示缓存的流量，再静默请求；请求失败时改用网页读取。
    LaunchedEffect(refreshKey) {
        NetworkRepository.cached(context)?.let {
            networkStatus = it
            networkMsg = "上次同步"
        }

        when (val result = withContext(Dispatchers.IO) { NetworkRepository.load(context) }) {
            is NetworkRepository.Result.Ok -> {
                val stable = NetworkRepository.stabilize(context, result.status)
                NetworkRepository.cache(context, stable)
                networkStatus = stable
                // When stabilize returns a different object from the one it was given, the shown
                // status is labelled as a last sync rather than a fresh reading.
                networkMsg = if (stable !== result.status) "上次同步" else ""
            }
            is NetworkRepository.Result.Error -> {
                // The "syncing from web" message replaces nothing already on screen: with a cached
                // status, the old message stays while the web reader runs.
                if (networkStatus == null) networkMsg = "正在从网页同步流量…"
                val activity = context as? ComponentActivity
                if (activity == null) {
                    networkMsg = if (networkStatus == null) "流量数据没读到" else "上次同步 · 刷新失败"
                    return@LaunchedEffect
                }
                // A reader left over from an earlier refresh is cancelled before the new one is
                // stored, so only one traffic reader runs at a time.
                netWebReader?.cancel()
                val deferred = CompletableDeferred<NetworkRepository.Status?>()
                val reader = NetworkWebReader(
                    activity = activity,
                    onResult = { deferred.complete(it) },
                    onFailure = { deferred.complete(null) },
                )
                netWebReader = reader
                reader.start()
                val webStatus = withTimeoutOrNull(25_000) { deferred.await() }
                // A newer run may already have replaced netWebReader. Clearing it only when it
                // still holds this reader avoids cancelling or forgetting that newer one.
                if (netWebReader === reader) {
                    reader.cancel()
                    netWebReader = null
                }
                // A web result goes through the same stabilize, cache and identity check as a
                // direct result. Otherwise the message tells whether an older value is still
                // shown.
                if (webStatus != null) {
                    val stable = NetworkRepository.stabilize(context, webStatus)
                    NetworkRepository.cache(context, stable)
                    networkStatus = stable
                    networkMsg = if (stable !== webStatus) "上次同步" else ""
                } else {
                    if (networkStatus == null) {
                        networkMsg = "流量数据没读到"
                    } else {
                        networkMsg = "上次同步 · 刷新失败"
                    }
                }
            }
        }
    }

    // 离开首页时停止仍在运行的网页读取。
    DisposableEffect(Unit) {
        // The state delegates are read at dispose time, so whichever readers are in flight then
        // get cancelled.
        onDispose {
            examReader?.cancel()
            netWebReader?.cancel()
        }
    }

    // 登录后通过网页读取考试安排，用于今日日程和考试提醒。
    LaunchedEffect(refreshKey, loggedIn) {
        if (!loggedIn) {
            examData = null
            // Logging out drops the exam data and any reader, so the agenda loses its exams at
            // once.
            examReader?.cancel(); examReader = null
            return@LaunchedEffect
        }
        val activity = context as? ComponentActivity ?: return@LaunchedEffect
        examReader?.cancel()
        val deferred = CompletableDeferred<ExamData?>()
        // The reader's callback comes from completeExam, which gets the deferred awaited below.
        val reader = AcademicWebReader(activity, AcademicKind.EXAM, completeExam(deferred))
        examReader = reader
        reader.start()
        // After 30 seconds without an answer, data is null. A null result leaves the earlier
        // examData and the reminders unchanged.
        val data = withTimeoutOrNull(30_000) { deferred.await() }
        if (examReader === reader) {
            reader.cancel()
            examReader = null
        }
        if (data != null) {
            examData = data
            ReminderScheduler.updateExam(context, data)
        }
    }

    // The remember keys keep these lambdas stable across recompositions. When logged out, a tap
    // opens login instead of the module.
    val openSchedule: () -> Unit = remember(loggedIn, scheduleModule, onOpenModule, onLogin) {
        { if (loggedIn) scheduleModule?.let(onOpenModule) else onLogin() }
    }
    val openEcard: () -> Unit = remember(ecardModule, loggedIn, onOpenModule, onLogin) {
        { if (loggedIn) ecardModule?.let(onOpenModule) else onLogin() }
    }
    val openExam: () -> Unit = remember(loggedIn, examModule, onOpenModule, onLogin) {
        { if (loggedIn) examModule?.let(onOpenModule) else onLogin() }
    }

    // Not remembered, so it is recomputed on every recomposition, including each 30-second tick of
    // now.
    val agenda = todayAgenda(schedule, examData, now, scheduleMsg)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        item { DateHeader(today) }

        item {
            TodayCard(
                agenda = agenda,
                onOpenExam = openExam,
                onOpenSchedule = openSchedule,
                onOpenEcard = openEcard,
                balance = balance,
                balanceMessage = balanceMsg,
            )
        }

        item {
            HomeNetworkCard(
                status = networkStatus,
                message = networkMsg,
                onClick = { networkModule?.let(onOpenModule) },
            )
        }

        // The login prompt sits between the traffic card and the shortcuts and shows only while
        // logged out.
        if (!loggedIn) {
            item {
                LoginPrompt(onLogin)
            }
        }

        item { ShortcutHeader(onEdit = { showShortcutEditor = true }) }
        // The header and the empty placeholder both open the same editor sheet.
        if (shortcuts.isEmpty()) {
            item { EmptyShortcuts(onEdit = { showShortcutEditor = true }) }
        } else {
            item { ShortcutRow(shortcuts, onOpenModule) }
        }
        item { HomeFooter() }
    }

    // The sheet gets the unfiltered module list to pick from and the resolved shortcuts as its
    // current order.
    if (showShortcutEditor) {
        HomeShortcutEditorSheet(
            modules = modules,
            current = shortcuts,
            onMove = { from: Int, to: Int ->
                if (from in shortcuts.indices && to in shortcuts.indices) {
                    // from and to index the shown shortcuts and are moved at their places in
                    // shortcutIds, where ids with no module stay. Example: [a, b, c] moving 0 to 2
                    // removes a, leaving [b, c], then adds it at 2, giving [b, c, a].
                    val fromIndex = shortcutIds.indexOf(shortcuts[from].id)
                    // Both lookups succeed, because every shown shortcut came from an id in
                    // shortcutIds.
                    val toIndex = shortcutIds.indexOf(shortcuts[to].id)
                    shortcutIds = shortcutIds.toMutableList().also { ids ->
                        ids.add(toIndex, ids.removeAt(fromIndex))
                    }
                    // Each edit is saved right away, so the stored order always matches what the
                    // sheet shows.
                    HomeShortcutStore.save(context, shortcutIds)
                }
            },
            onRemove = { id: String ->
                shortcutIds = shortcutIds - id
                HomeShortcutStore.save(context, shortcutIds)
            },
            onAdd = { id: String ->
                if (modules.any { it.id == id } && id !in shortcutIds) {
                    // The guards reject ids that no module has and ids already present, so
                    // shortcutIds never holds duplicates from here. New ids go to the end.
                    shortcutIds = shortcutIds + id
                    HomeShortcutStore.save(context, shortcutIds)
                }
            },
            onReset = {
                shortcutIds = HomeShortcutStore.defaultIds()
                HomeShortcutStore.save(context, shortcutIds)
            },
            onDismiss = { showShortcutEditor = false },
        )
    }
}

/**
 * With no status, the title line shows the loader's message and the detail line shows a tap hint.
 * A missing fee shows as a dash.
 */
@Composable
private fun HomeNetworkCard(status: NetworkRepository.Status?, message: String, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                shape = RoundedCornerShape(50),
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                content = HomeScreenStaticContent.NetworkIcon,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    "校园网流量",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    status?.let { "剩余 ${NetworkUnit.GB.format(it.remainingBytes)}" } ?: message,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    status?.let { "已用 ${NetworkUnit.GB.format(it.usedBytes)} · 网费 ${it.feeYuan?.let { fee -> "¥$fee" } ?: "—"}" }
                        ?: "点一下查看详情",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(8.dp))
            Icon(
                Icons.Outlined.ChevronRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}

/**
 * The card has a fixed 172 dp height. The emphasized flag switches both the container and text
 * colors to the primary-container pair. The status chip appears only when status is not null or
 * blank.
 */
@Composable
internal fun HomeInfoCard(
    modifier: Modifier,
    icon: ImageVector,
    label: String,
    value: String,
    detail: String,
    status: String?,
    emphasized: Boolean,
    onClick: () -> Unit,
) {
    Surface(
        modifier = modifier
            .height(172.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(22.dp),
        color = if (emphasized)
            MaterialTheme.colorScheme.primaryContainer
        else
            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    icon,
                    contentDescription = null,
                    tint = if (emphasized) MaterialTheme.colorScheme.onPrimaryContainer
                    else MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    label,
                    style = MaterialTheme.typography.labelMedium,
                    color = if (emphasized) MaterialTheme.colorScheme.onPrimaryContainer
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                value,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                color = if (emphasized) MaterialTheme.colorScheme.onPrimaryContainer
                else MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                detail,
                style = MaterialTheme.typography.labelSmall,
                color = if (emphasized) MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.8f)
                else MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (!status.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = if (emphasized) MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.1f)
                    else MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                ) {
                    Text(
                        status,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
            }
        }
    }
}

/**
 * Exams from examAgenda and unfinished classes from courseAgenda are merged into one list, and a
 * single item is chosen from it.
 */
private fun todayAgenda(
    schedule: ScheduleRepository.Schedule?,
    exams: ExamData?,
    now: LocalTime,
    scheduleMsg: String,
): TodayCourse {
    val all = courseAgenda(schedule, now) + examAgenda(exams, now)
    // 正在进行的优先考试，其次最早结束的。
    all.filter { it.running }
        .minWithOrNull(compareBy<TodayCourse> { if (it.isExam) 0 else 1 }.thenBy { it.end ?: LocalTime.MAX })
        ?.let { return it }
    // 否则取最早开始的，同时开始时考试优先。
    all.filterNot { it.running }
        .minWithOrNull(compareBy<TodayCourse> { it.start ?: LocalTime.MAX }.thenBy { if (it.isExam) 0 else 1 })
        ?.let { return it }

    // Nothing to show: with no schedule yet, the fallback title depends on whether the message
    // still says loading. With a schedule, it says nothing is left for today.
    return if (schedule == null) TodayCourse("今日课程", if (scheduleMsg.contains("正在")) "正在读取…" else "课表未连接", scheduleMsg, null, false)
    else TodayCourse("今日安排", "今天没有安排了", "没有正在或即将开始的课程/考试", null, false)
}

/**
 * Builds one entry per class of today's weekday that has not ended. The weekday is compared to
 * java.time's numbering, 1 for Monday through 7 for Sunday.
 */
private fun courseAgenda(schedule: ScheduleRepository.Schedule?, now: LocalTime): List<TodayCourse> {
    if (schedule == null) return emptyList()
    val weekday = LocalDate.now().dayOfWeek.value
    val week = schedule.currentWeek
    // The start comes from the slot of startUnit and the end from the slot of endUnit, so a
    // multi-slot class spans both.
    val slots = schedule.timeSlots.associateBy { it.indexNo }

    // The slot time must parse as an ISO local time such as 08:00. Anything else yields null, and
    // that class is dropped.
    fun startOf(course: ScheduleRepository.Course): LocalTime? =
        slots[course.startUnit]?.start?.let { runCatching { LocalTime.parse(it) }.getOrNull() }

    fun endOf(course: ScheduleRepository.Course): LocalTime? =
        slots[course.endUnit]?.end?.let { runCatching { LocalTime.parse(it) }.getOrNull() }

    // With no current week known, every class of the weekday is kept. Otherwise a class needs
    // weeksAll or the week in its list.
    return schedule.courses
        .filter { it.weekday == weekday && (week == null || it.weeksAll || week in it.weeks) }
        .sortedBy { it.startUnit }
        .mapNotNull { course ->
            val start = startOf(course) ?: return@mapNotNull null
            val end = endOf(course) ?: return@mapNotNull null
            val meta = buildString {
                append("${start.format(SHORT_TIME)}–${end.format(SHORT_TIME)}")
                course.room?.takeIf { it.isNotBlank() }?.let { append(" · $it") }
            }
            when {
                // At 9:50, a class in slots 10:00–11:35 is upcoming with 10 minutes left. At 10:30
                // it is running with 65 minutes to the end, and from 11:35 it maps to null.
                now.isBefore(start) -> TodayCourse(
                    "下一节课", course.name, meta, "还有 ${timeUntil(now, start)}", false, start, end,
                )
                now >= start && now < end -> TodayCourse(
                    "正在上课", course.name, meta, "还有 ${timeUntil(now, end)} 下课", true, start, end,
                )
                else -> null
            }
        }
}

/**
 * Keeps only exams dated today, not marked finished, and with a parsable start time. Each becomes
 * a running or upcoming entry flagged as an exam.
 */
private fun examAgenda(exams: ExamData?, now: LocalTime): List<TodayCourse> {
    val today = LocalDate.now()
    return exams?.records.orEmpty().mapNotNull { exam ->
        if (examDate(exam.examTime) != today) return@mapNotNull null
        if (examFinishedStatus(exam.status)) return@mapNotNull null
        val range = examRange(exam.examTime) ?: return@mapNotNull null
        val start = range.first
        // 没有可用的结束时间时按两小时计算；已结束的考试不再显示。
        val end = range.second?.takeIf { it.isAfter(start) } ?: start.plusHours(2)
        if (!now.isBefore(end)) return@mapNotNull null
        val place = exam.place.takeIf { it.isNotBlank() } ?: "地点待定"
        val running = now >= start
        TodayCourse(
            if (running) "正在考试" else "下一场考试",
            exam.courseName,
            "${exam.examTime} · $place",
            if (running) "还有 ${timeUntil(now, end)} 结束" else "还有 ${timeUntil(now, start)}",
            running,
            start,
            end,
            true,
        )
    }
}

/**
 * Null status counts as not finished. Longer markers match as substrings anywhere, while the two
 * short words must be the whole trimmed text.
 */
private fun examFinishedStatus(status: String?): Boolean {
    val text = (status ?: "").trim()
    return "已结束" in text || "已完成" in text || "已取消" in text || "已考" in text ||
        text == "结束" || text == "取消"
}

private fun examRange(raw: String): Pair<LocalTime, LocalTime?>? {
    // A null from the parser means the exam has no usable time and is skipped. Only the
    // time-of-day parts are kept.
    val (start, end) = ExamTimeParser.parseRange(raw, LocalDate.now()) ?: return null
    return start.toLocalTime() to end?.toLocalTime()
}

private fun examDate(text: String): LocalDate? {
    // A four-digit year is tried first, with "-", "/", "." or the Chinese year and month
    // characters as separators. An impossible value such as month 13 makes LocalDate.of throw,
    // giving null.
    val absolute = Regex("""(\d{4})\s*[-/.年]\s*(\d{1,2})\s*[-/.月]\s*(\d{1,2})""")
        .find(text)
    if (absolute != null) return try {
        LocalDate.of(
            absolute.groupValues[1].toInt(),
            absolute.groupValues[2].toInt(),
            absolute.groupValues[3].toInt(),
        )
    } catch (_: Throwable) { null }

    // Without a year, a month-and-day form is read in the current year. Text matching neither
    // pattern gives null, so that exam never counts as today.
    val relative = Regex("""(\d{1,2})\s*月\s*(\d{1,2})\s*日""").find(text) ?: return null
    return try {
        LocalDate.of(
            LocalDate.now().year,
            relative.groupValues[1].toInt(),
            relative.groupValues[2].toInt(),
        )
    } catch (_: Throwable) { null }
}

private fun timeUntil(now: LocalTime, target: LocalTime): String {
    // toMinutes truncates, so 59 seconds left gives 0 and a past target is clamped to 0. Both
    // print the "right away" word.
    val minutes = Duration.between(now, target).toMinutes().coerceAtLeast(0)
    if (minutes == 0L) return "马上"
    val hours = minutes / 60
    val rest = minutes % 60
    // 95 minutes gives 1 hour and 35 rest, printed as "1 小时 35 分钟". Under an hour, only the
    // minutes part appears.
    return buildString {
        if (hours > 0) append("$hours 小时 ")
        append("$rest 分钟")
    }
}
