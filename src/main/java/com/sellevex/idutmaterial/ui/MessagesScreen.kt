package com.sellevex.idutmaterial.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.sellevex.idutmaterial.data.CampusMessage
import com.sellevex.idutmaterial.data.Diagnostics
import com.sellevex.idutmaterial.data.LoginBus
import com.sellevex.idutmaterial.data.MessageFeed
import com.sellevex.idutmaterial.data.MessageRepository
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val MESSAGE_TIME = DateTimeFormatter.ofPattern("HH:mm")

/** 通知页：按天分组的学校消息、未读数、缓存提示与单条详情。 */
@Composable
fun MessagesScreen(refreshKey: Int, openLogin: () -> Unit) {
    val context = LocalContext.current
    val loggedIn by LoginBus.state.collectAsState()
    val feedState = remember { mutableStateOf<MessageFeed?>(null) }
    val selectedState = remember { mutableStateOf<CampusMessage?>(null) }
    var notificationsAllowed by remember { mutableStateOf(notificationsAllowed(context)) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> notificationsAllowed = granted }
    // Read again on every refresh, so switching debug mode in settings shows up on return.
    val debug = remember(refreshKey) { Diagnostics.enabled(context) }

    LaunchedEffect(refreshKey, loggedIn) {
        if (!loggedIn) {
            feedState.value = null
            return@LaunchedEffect
        }
        // The cached inbox shows at once; the poll below replaces it.
        if (feedState.value == null) {
            val cached = MessageRepository.cached(context)
            feedState.value = MessageFeed(cached, cached.count { !it.isRead })
        }
        // The list itself shows what arrived, so this poll posts no notifications.
        feedState.value = MessageRepository.poll(context, notifyNew = false)
    }

    val feed = feedState.value
    val messages = feed?.messages.orEmpty()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Column {
                Text(text = "通知", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                if (loggedIn && feed != null) {
                    Text(
                        text = if (feed.unreadCount > 0) "${feed.unreadCount} 条未读" else "全部已读",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        if (!loggedIn) {
            item { with(MessagesScreenLoginItem(openLogin)) { invoke() } }
            return@LazyColumn
        }
        if (!notificationsAllowed) {
            item { with(MessagesScreenPermissionItem(permissionLauncher)) { invoke() } }
        }
        if (feed?.fromCache == true) {
            item { with(MessagesScreenCachedNoticeItem(feedState)) { invoke() } }
        }
        if (debug) {
            item { with(MessagesScreenDebugTraceItem(feedState)) { invoke() } }
        }
        if (feed != null && messages.isEmpty()) {
            item { with(MessagesScreenEmptyItem(feedState)) { invoke() } }
        }
        items(
            count = messages.size,
            key = MessagesScreenKeyLambda(MessagesScreenItemKey, messages),
            contentType = MessagesScreenContentTypeLambda(messages),
        ) { index ->
            MessagesScreenItemContent(messages, messages, selectedState)(this, index)
        }
    }

    selectedState.value?.let { message ->
        MessageDetailDialog(message, onDismiss = { selectedState.value = null })
    }
}

/** 今天、昨天，其余按日期；跨年时带上年份。 */
fun messageDateLabel(timeMillis: Long): String {
    // A message without a time has no day to group under.
    if (timeMillis <= 0) return "更早"
    val day = Instant.ofEpochMilli(timeMillis).atZone(ZoneId.systemDefault()).toLocalDate()
    val today = LocalDate.now()
    return when {
        day == today -> "今天"
        day == today.minusDays(1) -> "昨天"
        day.year == today.year -> "${day.monthValue}月${day.dayOfMonth}日"
        else -> "${day.year}年${day.monthValue}月${day.dayOfMonth}日"
    }
}

@Composable
fun MessageCard(message: CampusMessage, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (!message.isRead) {
                    Surface(Modifier.size(8.dp), shape = CircleShape, color = MaterialTheme.colorScheme.primary) {}
                    Spacer(Modifier.width(8.dp))
                }
                Text(
                    text = message.title,
                    modifier = Modifier.weight(1f),
                    fontWeight = if (message.isRead) FontWeight.Normal else FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(4.dp))
            Text(
                text = listOf(message.source, message.type, messageTime(message.timeMillis))
                    .filter { it.isNotBlank() }.joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            // Only the first line is previewed; the whole text is in the detail.
            val preview = message.content.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty()
            if (preview.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(text = preview, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
fun EmptyMessages(error: String?) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Outlined.NotificationsNone, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(8.dp))
        Text(
            text = error ?: "暂时没有消息",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
fun MessageLoginCard(onLogin: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.55f),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(text = "登录后查看学校消息", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text(text = "学校、学院和各应用推送的通知都会显示在这里。", style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(12.dp))
            Button(onClick = onLogin) { Text("去登录") }
        }
    }
}

@Composable
fun NotificationPermissionCard(onRequest: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.55f),
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "允许通知后，新消息会及时提醒你。",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(onClick = onRequest) { Text("允许通知") }
        }
    }
}

/** 单条消息详情：先显示列表里的内容，再用 fetchDetail 取回的全文替换。 */
@Composable
private fun MessageDetailDialog(message: CampusMessage, onDismiss: () -> Unit) {
    val context = LocalContext.current
    var detail by remember(message.id) { mutableStateOf(message) }
    var failed by remember(message.id) { mutableStateOf(false) }
    LaunchedEffect(message.id) {
        // A failed fetch keeps the cached text on screen and only says so.
        val fetched = runCatching { MessageRepository.fetchDetail(context, message) }.getOrNull()
        if (fetched != null) detail = fetched else failed = true
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text(detail.title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    text = listOf(detail.source, messageDateLabel(detail.timeMillis) + " " + messageTime(detail.timeMillis))
                        .filter { it.isNotBlank() }.joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                Spacer(Modifier.height(8.dp))
                Text(text = detail.content.ifBlank { "（无正文）" }, style = MaterialTheme.typography.bodyMedium)
                if (failed) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "全文暂时没取到，显示的是已缓存的内容。",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        },
    )
}

private fun messageTime(timeMillis: Long): String =
    if (timeMillis <= 0) "" else Instant.ofEpochMilli(timeMillis).atZone(ZoneId.systemDefault()).format(MESSAGE_TIME)

/** POST_NOTIFICATIONS is a runtime permission only from API 33. */
private fun notificationsAllowed(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
