/*
 * Shows one of three states: a spinner, a failure with retry (plus login when needLogin is set),
 * or the entry list. The search text lives in rememberSaveable, so it survives configuration
 * changes. Each composition it is trimmed and used to filter the entries before the list is built.
 * The header item gets the query, its change handler, the state and the filtered list, while the
 * rows come from allServicesItemContent. OfficialServiceRow draws one entry, and whether it shows
 * 加入 or 移出 depends on addedEntryIds. formatCacheTime turns a millisecond save time into a short
 * Chinese date.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.sellevex.idutmaterial.data.OfficialAppEntry
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 全部应用：原版服务列表，可搜索、打开、加入或移出服务列表。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AllServicesScreen(
    state: AllServicesUiState,
    addedEntryIds: Set<String>,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onOpenEntry: (OfficialAppEntry) -> Unit,
    onAddEntry: (OfficialAppEntry) -> Unit,
    onRemoveEntry: (OfficialAppEntry) -> Unit,
    onGoLogin: () -> Unit,
) {
    // The saved holder is created once and kept across configuration changes; its value is read
    // here so the filter below uses the current text.
    val queryState = rememberSaveable { AllServicesScreenQueryInit() }
    val query = queryState.value
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("全部应用") },
                navigationIcon = { AllServicesScreenNavigationIcon(onBack)() },
                actions = { with(AllServicesScreenActions(onRetry, state)) { invoke() } },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The top bar stays the same in every state; only the body changes.
            when (state) {
                is AllServicesUiState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                is AllServicesUiState.Failure -> Column(
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(state.message, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(16.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        OutlinedButton(onClick = onRetry) { Text("重试") }
                        // The login button appears only when the failure says login is needed;
                        // retry is always offered.
                        if (state.needLogin) Button(onClick = onGoLogin) { Text("去登录") }
                    }
                }
                is AllServicesUiState.Content -> {
                    // A whitespace-only query shows every entry, matching the header's count rule.
                    val text = query.trim()
                    // The match is a case-insensitive substring of name or description, e.g. " 图书
                    // " trims to "图书" and matches "图书馆"; blank text keeps the whole list.
                    val filtered = if (text.isBlank()) state.entries else state.entries.filter {
                        it.name.contains(text, ignoreCase = true) || it.description.contains(text, ignoreCase = true)
                    }
                    // The 32 dp bottom padding lets the last row scroll clear of the screen edge.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 32.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The header is always the first item, so it still shows when the filter
                        // leaves no entries.
                        item {
                            with(AllServicesScreenContentItem(query, AllServicesScreenQueryChange(queryState), state, filtered)) { invoke() }
                        }
                        // Count, keys and types all come from the same filtered list, so they stay
                        // in step; LazyColumn needs the keys to be unique within that list.
                        items(
                            count = filtered.size,
                            key = ContentListItemKey(AllServicesScreenEntryKey, filtered)::invoke,
                            contentType = ContentListItemType(filtered)::invoke,
                            itemContent = allServicesItemContent(filtered, addedEntryIds, onOpenEntry, onAddEntry, onRemoveEntry),
                        )
                    }
                }
            }
        }
    }
}

/** One official entry: tapping opens it; the button adds it to or removes it from 服务. */
@Composable
internal fun OfficialServiceRow(
    entry: OfficialAppEntry,
    added: Boolean,
    onOpen: () -> Unit,
    onAdd: () -> Unit,
    onRemove: () -> Unit,
) {
    // The whole row opens the entry, but a press on the add or remove button is handled by the
    // button.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
    ) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Apps, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column only the width left over, so long names are cut off
            // with an ellipsis and the button stays visible.
            Column(Modifier.weight(1f)) {
                Text(entry.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A blank description is left out, so the row shrinks to the name alone.
                if (entry.description.isNotBlank()) {
                    Text(
                        entry.description,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            // added comes from the caller's set of added ids, so after a tap the button flips only
            // once the caller updates that set.
            if (added) {
                OutlinedButton(onClick = onRemove) { Text("移出") }
            } else {
                FilledTonalButton(onClick = onAdd) { Text("加入") }
            }
        }
    }
}

/** Save time of the cached list, e.g. "3月5日 14:07". */
internal fun formatCacheTime(savedAt: Long): String =
    SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(Date(savedAt))
