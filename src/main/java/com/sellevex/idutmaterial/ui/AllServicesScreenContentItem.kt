/*
 * Builds the header item shown above the service list: a title, an explanatory line, a cache
 * notice, the search field and a count line. The caller passes both the full Content state and the
 * already filtered list, so this item only reports counts and does no filtering itself. The query
 * text and its change callback come from outside, making the field fully controlled by the
 * caller's state.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sellevex.idutmaterial.data.OfficialAppEntry

/** Header item of the service list: title, notice, search field and entry count. */
class AllServicesScreenContentItem(
    private val query: String,
    private val onQueryChange: (String) -> Unit,
    private val state: AllServicesUiState.Content,
    private val filtered: List<OfficialAppEntry>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Column {
            Text(text = "原版服务", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Spacer(modifier = Modifier.height(4.dp))
            Text(text = "按学校服务端原始列表展示，未做去重和排序。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            Spacer(modifier = Modifier.height(12.dp))
            // The notice sits in a rounded surface tinted with the secondary container color at
            // 0.55 alpha.
            Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.55f)) {
                Text(text = "上次加载成功后会先读取缓存。", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(12.dp))
            }
            Spacer(modifier = Modifier.height(12.dp))
            // Each keystroke only goes to onQueryChange; the field then shows whatever query the
            // caller passes back, so typed text appears only if the caller updates that state.
            OutlinedTextField(value = query, onValueChange = { onQueryChange(it) }, modifier = Modifier.fillMaxWidth(), enabled = true, readOnly = false, placeholder = { Text("搜索服务") }, leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) }, singleLine = true, shape = RoundedCornerShape(18.dp))
            Spacer(modifier = Modifier.height(10.dp))
            // With a blank query (empty or whitespace only) just the total is shown, e.g. 40
            // entries gives "共 40 项"; otherwise filtered and total are both shown, e.g. 12 of 40.
            // When state.fromCache is true, the text from formatCacheTime(state.savedAt) and a
            // prompt to tap refresh are appended.
            Text(text = buildString { if (query.isBlank()) { append("共 ${state.entries.size} 项") } else { append("匹配 ${filtered.size} 项 / 共 ${state.entries.size} 项") }; if (state.fromCache) { append(" · 上次缓存 ${formatCacheTime(state.savedAt)}，点右上角刷新") } }, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
        }
    }
}
