/*
 * Loads a campus-run progress snapshot for the saved sports session. It posts to a rule endpoint
 * and, when the rule reports a run or an exercise reference, to a detail endpoint, then reduces
 * the morning and afternoon entries and the count fields into a CampusRunSnapshot. load tries each
 * pair of candidate API base and candidate user id through loadAt, and saves the first pair that
 * succeeds; verify walks the same grid but needs only one accepted rule request. post classifies
 * failures as expired-auth, server or network exceptions, and the parsing helpers accept many
 * alternative key names and both number and string values.
 */
package com.sellevex.idutmaterial.data

import android.content.Context
import android.webkit.CookieManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalTime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object SportsRepository {
    /**
     * Both paths are appended directly to apiBase, so the base must end with a slash;
     * candidateBases guarantees that for every base it returns.
     */
    private const val RULE_PATH = "extExercise/findExeRule"
    private const val DETAIL_PATH = "extExercise/findExtExercise"
    /**
     * Goal used only when neither the active entry nor the rule gives a positive distance
     * requirement.
     */
    private const val DEFAULT_GOAL_METERS = 3000
    /**
     * Target used when readCounts finds none; completedCount is then clamped to 0..30.
     */
    private const val DEFAULT_TARGET_COUNT = 30
    /**
     * Tried in order; the first key holding a positive number wins, and readCounts then discards
     * values outside 1..100.
     */
    private val TOTAL_COUNT_KEYS = listOf(
        "totalCount",
        "total_count",
        "totalNum",
        "total_num",
        "totalTimes",
        "total_times",
        "runTotal",
        "run_total",
        "requireCount",
        "require_count",
        "needCount",
        "need_count",
        "termCount",
        "term_count",
        "allCount",
        "all_count",
        "targetCount",
        "target_count",
        "total",
    )
    /**
     * Tried in order by firstNumber, and also used by the depth-limited nested search in
     * deepNumberByKeys.
     */
    private val COMPLETED_COUNT_KEYS = listOf(
        "finishCount",
        "finish_count",
        "finishedCount",
        "finished_count",
        "completedCount",
        "completed_count",
        "successCount",
        "success_count",
        "doneCount",
        "done_count",
        "finishNum",
        "finish_num",
        "completeCount",
        "complete_count",
    )

    fun currentPeriodLabel(): String {
        return if (LocalTime.now().hour < 12) "" else ""
    }

    /**
     * Runs on the IO dispatcher and throws SportsSessionMissingException before any request when
     * no session is saved.
     */
    suspend fun load(context: Context): CampusRunSnapshot = withContext(Dispatchers.IO) {
        val saved = SportsSessionStore.get(context) ?: throw SportsSessionMissingException()
        val userIds = candidateUserIds(context, saved.userId)
        var lastError: Exception? = null
        // Bases form the outer loop, so for bases A, B and ids x, y the order is (A,x), (A,y),
        // (B,x), (B,y).
        for (apiBase in candidateBases(saved.apiBase)) {
            for (userId in userIds) {
                try {
                    val session = saved.copy(userId = userId, apiBase = apiBase)
                    val snapshot = loadAt(session)
                    // Saving the working pair means the next load tries it first, because
                    // candidateBases and candidateUserIds both put the saved value at the head of
                    // their lists.
                    SportsSessionStore.save(context, saved.token, userId, apiBase)
                    return@withContext snapshot
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // An expiry from one candidate outranks a later candidate's network or server error.
                    if (lastError !is SportsAuthExpiredException) lastError = e
                }
            }
        }
        // Reports the first auth expiry seen, if there was one, otherwise the failure from the
        // last pair tried.
        throw lastError ?: SportsServerException()
    }

    /**
     * Builds a snapshot from one base and user-id pair; any exception from the rule request
     * propagates, so load can move on to the next pair.
     */
    internal suspend fun loadAt(session: SportsSession): CampusRunSnapshot {
        val cookie = cookieHeader(session)
        val rulePayload = mapOf("userId" to session.userId)
        val rule = post(session, RULE_PATH, rulePayload, cookie)
        if (rule.optString("status") != "PASS") throw SportsServerException()
        // isRun may arrive either as the string "1" or as a boolean.
        val hasRunFromRule = rule.optString("isRun", "0") == "1" || rule.optBoolean("isRun", false)
        val firstExerciseRef = rule.optString("").takeIf { it.isNotBlank() && it != "null" }
        val secondExerciseRef = rule.optString("").takeIf { it.isNotBlank() && it != "null" }
        val hasExerciseId = firstExerciseRef != null || secondExerciseRef != null
        var hasActivity = hasRunFromRule || hasExerciseId || rule.optBoolean("hasRun", false) || rule.optBoolean("hasTask", false)

        var detail: JSONObject? = null
        if (hasRunFromRule || hasExerciseId) {
            val detailPayload = buildMap {
                put("userId", session.userId)
                firstExerciseRef?.let {
                    put("", it)
                }
                secondExerciseRef?.let {
                    put("", it)
                }
            }
            // runCatching keeps a failing detail request from failing the load; detail stays null,
            // and the rule's fields are used instead.
            detail = runCatching { post(session, DETAIL_PATH, detailPayload, cookie) }.getOrNull()
            if (detail?.optString("status") != "PASS") detail = null
        }

        // Detail entries take priority over rule entries, decided separately for each half-day
        // key.
        val amDel = detail?.optJSONObject("amDel") ?: rule.optJSONObject("amDel")
        val pmDel = detail?.optJSONObject("pmDel") ?: rule.optJSONObject("pmDel")
        val activeDel = pickActive(amDel, pmDel)
        // -1 stands for no active entry or no status field.
        val activeStatus = activeDel?.optInt("exercise_run_status", -1) ?: -1
        val remainingTimeSeconds = firstPositiveDuration(
            activeDel,
            "running_countdown_time",
            "countdown",
            "countdown_time",
        )
        // A positive countdown means running unless the status is 2; for example, a countdown of
        // "05:00" with status 0 gives true, and the same countdown with status 2 gives false.
        val isRunning = remainingTimeSeconds != null &&
            activeStatus != 2

        // Progress is read while running, or for any present entry whose status is not 1 (a
        // missing status included); negative values are clamped to 0.
        val progressDistance = when {
            isRunning || (activeDel != null && activeStatus != 1) ->
                firstNumber(activeDel, "distance", "run_distance", "runDistance", "already_distance")
                    ?.coerceAtLeast(0)
                    ?: 0
            else -> 0
        }
        val activeGoal = firstPositiveInt(
            activeDel,
            "require_distance",
            "requireDistance",
            "goal",
        )
        // The goal falls back from the active entry to the rule, then to 3000 m; zero or negative
        // values are skipped at each step.
        val goal = activeGoal
            ?: firstPositiveInt(rule, "require_distance", "requireDistance", "goal")
            ?: DEFAULT_GOAL_METERS
        val issuccess = activeDel?.optInt("issuccess", -1) ?: -1
        // Tri-state result: an explicit issuccess decides (0 is false, any other non-negative
        // value is true); otherwise a status-2 entry compares progress with the goal, so 2800
        // against 3000 gives false; otherwise null.
        val passedGoal = when {
            issuccess >= 0 -> issuccess != 0
            activeStatus == 2 -> progressDistance >= goal
            else -> null
        }
        // With status 2 passedGoal is never null, so this holds exactly when the status is 2 and
        // the goal counts as passed.
        val isFinishedWithoutError = activeStatus == 2 &&
            passedGoal != false
        // An entry that is running, or not in status 1, marks activity even when the rule gave no
        // run flag or exercise reference.
        if (activeDel != null && (isRunning || activeStatus != 1)) {
            hasActivity = true
        }

        // Rule-level distance, used only when the active entry reports nothing above zero.
        val fallbackDistance = firstNumber(rule, "distance", "run_distance", "runDistance") ?: 0
        // Distance is reported only while running or after status 2; in every other case it is 0,
        // whatever progress was recorded.
        val distance = when {
            isRunning || activeStatus == 2 -> {
                if (progressDistance > 0) {
                    progressDistance
                } else if (fallbackDistance > 0) {
                    fallbackDistance
                } else {
                    0
                }
            }
            else -> 0
        }

        // Branches are checked top to bottom, so a running entry takes precedence over any
        // finished state.
        val status = when {
            isRunning -> ""
            isFinishedWithoutError && passedGoal == true -> ""
            isFinishedWithoutError -> ""
            activeStatus == 2 && passedGoal == false -> "\u5df2\u7ed3\u675f \u00b7 \u672a\u901a\u8fc7"
            activeStatus != 0 && activeDel == null && !hasActivity -> ""
            else -> ""
        }
        // first is the target and second the completed count; either may be null.
        val rawCounts = readCounts(rule, detail)
        val targetCount = rawCounts.first ?: DEFAULT_TARGET_COUNT
        // Clamped into 0..target, so 35 completed against a target of 30 becomes 30; stays null
        // when no count was found.
        val completedCount = rawCounts.second?.coerceIn(0, targetCount)

        // A finished, passing run that reported no distance is shown as having covered the goal;
        // timeText uses the same running-or-not-status-1 condition as progress.
        return CampusRunSnapshot(
            isRunning = isRunning,
            statusLabel = status,
            period = currentPeriodLabel(),
            distanceMeters = if (isFinishedWithoutError && distance <= 0) goal else distance,
            goalMeters = goal,
            countdownSeconds = remainingTimeSeconds,
            timeText = if (isRunning || activeStatus != 1) {
                // Prefers the formatted run time and falls back to the raw time field; blank
                // strings count as missing.
                activeDel?.optString("exercise_run_time_show")?.takeIf { it.isNotBlank() }
                    ?: activeDel?.optString("time")?.takeIf { it.isNotBlank() }
            } else {
                null
            },
            updatedAt = System.currentTimeMillis(),
            isCompleted = isFinishedWithoutError,
            success = passedGoal,
            hasTask = hasActivity,
            completedCount = completedCount,
            targetCount = targetCount,
        )
    }

    /**
     * Normalises the base to one trailing slash and cuts a /mobilenew/ or /mobile/ segment, with
     * everything after it, to get the root. For example, a/mobile/x yields a/mobile/x/, a/,
     * a/mobile/, a/mobilenew/; distinct drops repeats when the base already is the root.
     */
    internal fun candidateBases(apiBase: String): List<String> {
        val normalized = apiBase.trimEnd('/') + "/"
        val rootUrl = if (normalized.contains("/mobilenew/")) {
            normalized.substringBefore("/mobilenew/").trimEnd('/') + "/"
        } else if (normalized.contains("/mobile/")) {
            normalized.substringBefore("/mobile/").trimEnd('/') + "/"
        } else {
            normalized
        }
        return listOf(
            normalized,
            rootUrl,
            "${rootUrl}mobile/",
            "${rootUrl}mobilenew/",
        ).distinct()
    }

    /**
     * Returns true as soon as any pair's rule request is accepted, and false only if some pair
     * raised a strong auth expiry. Otherwise it returns null, so callers can tell a rejected login
     * from an unknown state. Unlike load, it ignores the reply's status field and saves nothing.
     */
    suspend fun verify(
        context: Context,
        token: String,
        userId: String,
        apiBase: String,
    ): Boolean? = withContext(Dispatchers.IO) {
        val initial = SportsSession(token, userId, apiBase)
        val userIds = candidateUserIds(context, userId)
        var sawExpiredSignal = false
        for (base in candidateBases(apiBase)) {
            for (candidateUserId in userIds) {
                val session = initial.copy(userId = candidateUserId, apiBase = base)
                try {
                    post(session, RULE_PATH, mapOf("userId" to candidateUserId), cookieHeader(session))
                    return@withContext true
                } catch (e: SportsAuthExpiredException) {
                    // Only expiries with the strong flag count toward a false result; the others
                    // are treated like any other failure.
                    sawExpiredSignal = sawExpiredSignal || e.strong
                } catch (_: Exception) {
                    // 其他失败不能代表登录已经过期。
                }
            }
        }
        if (sawExpiredSignal) false else null
    }

    /**
     * The saved id comes first, then the AuthManager user id and student number; values are
     * trimmed, and repeats are removed so each id is tried once per base.
     */
    internal fun candidateUserIds(context: Context, saved: String): List<String> {
        return listOf(
            saved,
            AuthManager.userId(context).orEmpty(),
            AuthManager.studentNumber(context).orEmpty(),
            "",
        )
            .map { it.trim() }
            .distinct()
    }

    // Prefers an entry with a running countdown; otherwise scores entries by status, success and distance.
    private fun pickActive(amDel: JSONObject?, pmDel: JSONObject?): JSONObject? {
        val dels = listOfNotNull(amDel, pmDel)
        if (dels.isEmpty()) return null
        val runningDels = dels.filter {
            firstPositiveDuration(it, "running_countdown_time", "countdown", "countdown_time") != null
        }
        // When both entries are running, the larger distance wins; the ×1000 weight leaves the
        // countdown as a tie-breaker, so 1200 m with 300 s (1,200,300) beats 1000 m with 900 s
        // (1,000,900).
        if (runningDels.size > 1) {
            return runningDels.maxByOrNull {
                (firstNumber(it, "distance") ?: 0) * 1000 +
                    (firstPositiveDuration(it, "running_countdown_time") ?: 0)
            }
        }
        runningDels.firstOrNull()?.let { return it }
        // Status 2 scores 30, 0 scores 20 and 1 scores 10, plus 5 per issuccess unit and the raw
        // distance, so distance can outweigh status: status 1 at 50 m (60) beats status 2 at 0 m
        // (30). Ties keep amDel, since maxByOrNull returns the first maximum.
        return dels.maxByOrNull {
            val statusScore = when (it.optInt("exercise_run_status", -1)) {
                0 -> 20
                1 -> 10
                2 -> 30
                else -> 0
            }
            val successScore = it.optInt("issuccess", 0) * 5
            val distanceScore = firstNumber(it, "distance") ?: 0
            statusScore + successScore + distanceScore
        }
    }

    /**
     * Returns the first key whose number or string value gives a result through number(); keys
     * with other types, or text that fails to parse, are skipped rather than ending the search.
     */
    private fun firstNumber(json: JSONObject?, vararg keys: String): Int? {
        if (json == null) return null
        for (key in keys) {
            if (!json.has(key)) continue
            val raw = when (val value = json.opt(key)) {
                is Number -> value.toString()
                is String -> value
                else -> null
            } ?: continue
            number(raw)?.let { return it }
        }
        return null
    }

    private fun firstPositiveInt(json: JSONObject?, vararg keys: String): Int? =
        firstNumber(json, *keys)?.takeIf { it > 0 }

    /**
     * Numbers are truncated to Int and strings go through parseDuration; zero or negative results
     * move on to the next key.
     */
    private fun firstPositiveDuration(json: JSONObject?, vararg keys: String): Int? {
        if (json == null) return null
        for (key in keys) {
            if (!json.has(key)) continue
            val parsed = when (val value = json.opt(key)) {
                is Number -> value.toInt()
                is String -> parseDuration(value)
                else -> null
            }
            if (parsed != null && parsed > 0) return parsed
        }
        return null
    }

    /**
     * Colon forms are read as m:s or h:m:s, so "1:02:03" is 3723 and "05:30" is 330. Non-integer
     * parts are dropped before the count is checked, and any other count gives null. Text without
     * a colon goes to number().
     */
    private fun parseDuration(raw: String): Int? {
        val value = raw.trim()
        if (value.isBlank()) return null
        if (value.contains(":")) {
            val parts = value.split(":").mapNotNull { it.toIntOrNull() }
            return when (parts.size) {
                2 -> parts[0] * 60 + parts[1]
                3 -> parts[0] * 3600 + parts[1] * 60 + parts[2]
                else -> null
            }
        }
        return number(value)
    }

    /**
     * A completion_progress object wins when present. It uses the term totals first, then the
     * morning and afternoon halves summed, then the completion alone. Otherwise flat keys on rule,
     * then detail, give the target and completed count, and a nested search supplies the completed
     * count last.
     */
    private fun readCounts(rule: JSONObject?, detail: JSONObject?): Pair<Int?, Int?> {
        val progress = findCompletionProgress(rule) ?: findCompletionProgress(detail)
        if (progress != null) {
            val termRequire = progress.optInt("term_require", -1)
            val termCompletion = progress.optInt("term_completion", -1)
            if (termRequire > 0) {
                return termRequire to termCompletion.takeIf { it >= 0 }
            }
            // Example: term_require missing, 15 required per half, 4 and 6 completed gives a
            // target of 30 with 10 completed; a missing half counts as 0.
            val halfRequire = progress.optInt("term_am_require", 0) + progress.optInt("term_pm_require", 0)
            if (halfRequire > 0) {
                val halfCompletion = progress.optInt("term_am_completion", 0) +
                    progress.optInt("term_pm_completion", 0)
                return halfRequire to halfCompletion.takeIf { it >= 0 }
            }
            if (termCompletion >= 0) {
                return null to termCompletion
            }
        }

        val roots = listOfNotNull(rule, detail)
        val target = roots.firstNotNullOfOrNull { firstPositiveInt(it, *TOTAL_COUNT_KEYS.toTypedArray()) }
            ?.takeIf { it in 1..100 }
        val completed = roots.firstNotNullOfOrNull { firstNumber(it, *COMPLETED_COUNT_KEYS.toTypedArray()) }
            ?.takeIf { it >= 0 }
        if (completed != null) {
            return target to completed
        }

        return target to deepNumberByKeys(roots, COMPLETED_COUNT_KEYS)
    }

    /**
     * Checks four fixed locations in order and returns the first object found; no other nesting is
     * searched.
     */
    private fun findCompletionProgress(root: JSONObject?): JSONObject? {
        if (root == null) return null
        root.optJSONObject("completion_progress")?.let { return it }
        root.optJSONObject("extExercise")?.optJSONObject("completion_progress")?.let { return it }
        root.optJSONObject("data")?.optJSONObject("extExercise")?.optJSONObject("completion_progress")?.let { return it }
        root.optJSONObject("result")?.optJSONObject("extExercise")?.optJSONObject("completion_progress")?.let { return it }
        return null
    }

    /**
     * Depth-first search that checks each object's own keys before its children and stops below
     * depth 4, with the root at depth 0; arrays are not entered.
     */
    private fun deepNumberByKeys(roots: List<JSONObject>, keys: List<String>): Int? {
        fun scan(obj: JSONObject, depth: Int): Int? {
            if (depth > 4) return null
            firstNumber(obj, *keys.toTypedArray())?.let { return it }
            val iter = obj.keys()
            while (iter.hasNext()) {
                val child = obj.opt(iter.next())
                if (child is JSONObject) {
                    scan(child, depth + 1)?.let { return it }
                }
            }
            return null
        }
        for (root in roots) {
            scan(root, 0)?.let { return it }
        }
        return null
    }

    /**
     * Reads the WebView cookie store on the main dispatcher and joins the base-URL cookies with a
     * second lookup using "; ", skipping blank and identical strings.
     */
    internal suspend fun cookieHeader(session: SportsSession): String = withContext(Dispatchers.Main.immediate) {
        val manager = CookieManager.getInstance()
        val root = session.apiBase
        val baseCookie = manager.getCookie(root).orEmpty()
        val hostCookie = if (root.startsWith("")) {
            manager.getCookie("").orEmpty()
        } else {
            ""
        }
        listOf(baseCookie, hostCookie)
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString("; ")
    }

    /**
     * Params with blank values are left out of the JSON body, but the sign field is computed from
     * the full map, blank entries included.
     */
    internal fun post(
        session: SportsSession,
        path: String,
        params: Map<String, String>,
        cookie: String,
    ): JSONObject {
        val body = JSONObject()
        params.forEach { (key, value) ->
            if (value.isNotBlank()) body.put(key, value)
        }
        body.put("sign", SportsPlatform.sign(params))

        val connection = (try {
            URL(session.apiBase + path).openConnection() as HttpURLConnection
        } catch (_: Exception) {
            throw SportsNetworkException()
        })
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            // Redirects are not followed, so a 3xx reply can be treated below as an expired
            // session.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            // Authorization carries the stored token as it is, while the token headers get it
            // without a Bearer prefix.
            val normalizedToken = session.token.trim().removePrefix("Bearer ").trim()
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8")
            connection.setRequestProperty("Accept", "application/json, text/plain, */*")
            connection.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36 weishao(3.3.12.75026)",
            )
            connection.setRequestProperty("X-Requested-With", "XMLHttpRequest")
            connection.setRequestProperty("Authorization", session.token.trim())
            connection.setRequestProperty("tokenMobile", normalizedToken)
            connection.setRequestProperty("token", normalizedToken)
            connection.setRequestProperty("Origin", session.apiBase.trimEnd('/'))
            connection.setRequestProperty("Referer", session.apiBase)
            if (cookie.isNotBlank()) connection.setRequestProperty("Cookie", cookie)

            connection.outputStream.use { output ->
                output.write(body.toString().toByteArray(Charsets.UTF_8))
            }

            // Checked before the status code; reading a response header completes the request.
            if (connection.getHeaderField("abnormal") == "TIMEOUT") {
                throw SportsAuthExpiredException()
            }

            val code = connection.responseCode
            if (code in 300..399 || code == 401 || code == 403) {
                throw SportsAuthExpiredException()
            }
            if (code !in 200..299) {
                throw SportsServerException()
            }
            // A missing response stream is treated as a server error, not a network error.
            val text = connection.inputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                ?: throw SportsServerException()
            // An HTML page instead of JSON means the session was redirected to a login page.
            if (text.trimStart().startsWith("<")) {
                throw SportsAuthExpiredException(false)
            }
            return try {
                JSONObject(text)
            } catch (_: Exception) {
                throw SportsServerException()
            }
        } catch (e: SportsAuthExpiredException) {
            throw e
        } catch (e: SportsSessionMissingException) {
            throw e
        } catch (e: SportsServerException) {
            throw e
        } catch (_: IOException) {
            throw SportsNetworkException()
        } finally {
            // Runs on every path, including thrown exceptions, so each request releases its
            // connection.
            connection.disconnect()
        }
    }

    /**
     * Parses the first match of the pattern as a Double and truncates it toward zero; returns null
     * for null input, no match or text that does not parse.
     */
    private fun number(value: String?): Int? =
        Regex("")
            .find(value.orEmpty())
            ?.value
            ?.toDoubleOrNull()
            ?.toInt()
}
