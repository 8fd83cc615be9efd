/*
 * Shows the full list of official service entries and lets the user open one in a web view, or add
 * it to or remove it from the saved service list. onCreate reads the saved ids, binds the screen
 * to two observable state fields, then starts a load. load refreshes the session before asking the
 * repository and maps the result to Content or Failure. Add and remove write through
 * OfficialServiceStore and then re-read the saved ids, so the screen's markers always follow the
 * store. onResume retries a failed load once the user has logged in, and diagBlock summarizes the
 * current state for diagnostics.
 */
package com.sellevex.idutmaterial

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.sellevex.idutmaterial.data.AuthManager
import com.sellevex.idutmaterial.data.Diagnosable
import com.sellevex.idutmaterial.data.Diagnostics
import com.sellevex.idutmaterial.data.HomeShortcutStore
import com.sellevex.idutmaterial.data.OfficialAppEntry
import com.sellevex.idutmaterial.data.OfficialAppRepository
import com.sellevex.idutmaterial.data.OfficialAppResult
import com.sellevex.idutmaterial.data.OfficialServiceStore
import com.sellevex.idutmaterial.data.SessionRefresher
import com.sellevex.idutmaterial.data.SportsPlatform
import com.sellevex.idutmaterial.ui.AllServicesScreen
import com.sellevex.idutmaterial.ui.AllServicesUiState
import com.sellevex.idutmaterial.ui.theme.IdutTheme
import kotlinx.coroutines.launch

/**
 * 「全部应用」：加载原版服务入口列表，可打开、加入或移出服务列表。
 */
class AllServicesActivity : ComponentActivity(), Diagnosable {

    /**
     * Observable Compose state: assigning it recomposes the screen. It starts as Loading so the
     * first frame shows loading before load() has run.
     */
    private var state by mutableStateOf<AllServicesUiState>(AllServicesUiState.Loading)
    /**
     * Ids of entries already in the saved service list. After every change it is replaced with a
     * fresh read from the store, never edited in place.
     */
    private var addedIds by mutableStateOf<Set<String>>(emptySet())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before setContent so the first composition already marks saved entries.
        addedIds = OfficialServiceStore.addedIds(this)
        enableEdgeToEdge()
        setContent {
            IdutTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    AllServicesScreen(
                        state = state,
                        addedEntryIds = addedIds,
                        onBack = { finish() },
                        onRetry = { load(force = true) },
                        onOpenEntry = ::openEntry,
                        onAddEntry = ::addEntry,
                        onRemoveEntry = ::removeEntry,
                        onGoLogin = {
                            startActivity(Intent(this, LoginActivity::class.java))
                        }
                    )
                }
            }
        }
        // The first load does not force, so the repository may answer from its cache; the retry
        // button passes force = true.
        load()
    }

    override fun onResume() {
        super.onResume()
        // 从登录页回来后凭据可能刚写入：若之前失败是因未登录，自动重试加载
        val cur = state
        // Retries only when the failure was flagged needLogin and credentials now exist. Other
        // failures wait for the user's retry, so returning to the screen does not refetch on its
        // own.
        if (cur is AllServicesUiState.Failure && cur.needLogin && AuthManager.isLoggedIn(this)) {
            load(force = true)
        }
    }

    private fun load(force: Boolean = false) {
        // Set before the coroutine starts, so the screen shows Loading at once, even on a retry
        // from a failure.
        state = AllServicesUiState.Loading
        lifecycleScope.launch {
            // 先补 skey 并注入会话，再加载服务列表
            SessionRefresher.ensureSkey(this@AllServicesActivity)
            AuthManager.injectSession(this@AllServicesActivity)
            // fromCache and savedAt pass through to Content, so the screen and diagBlock can tell
            // a cached list from a fresh one.
            when (val res = OfficialAppRepository.load(this@AllServicesActivity, force = force)) {
                is OfficialAppResult.Ok -> state =
                    AllServicesUiState.Content(res.entries, res.fromCache, res.savedAt)
                is OfficialAppResult.Failure ->
                    state = AllServicesUiState.Failure(res.message, res.needLogin)
            }
        }
    }

    private fun removeEntry(entry: OfficialAppEntry) {
        val id = OfficialServiceStore.idFor(entry)
        val removed = OfficialServiceStore.remove(this, id)
        if (removed) {
            // A removed service is also dropped from the home shortcut set, so the home page keeps
            // no shortcut to an unlisted service. This step is skipped when nothing was removed.
            HomeShortcutStore.save(this, HomeShortcutStore.load(this) - id)
        }
        addedIds = OfficialServiceStore.addedIds(this)
        Toast.makeText(
            this,
            if (removed) "已从服务列表移除" else "它不在服务列表里",
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun addEntry(entry: OfficialAppEntry) {
        // After trimming, a url that does not begin with "http" (an empty one included) is
        // rejected before the store is touched; "https" also passes. openEntry applies the same
        // check.
        if (!entry.url.trim().startsWith("http")) {
            Toast.makeText(this, "这个原版服务没有提供网页地址，不能加入服务列表。", Toast.LENGTH_SHORT).show()
            return
        }
        // add returns false for an entry already saved, which only changes the toast text.
        val added = OfficialServiceStore.add(this, entry)
        addedIds = OfficialServiceStore.addedIds(this)
        Toast.makeText(
            this,
            if (added) "已加入服务列表，可在首页的常用服务编辑里添加到首页。"
            else "这个服务已经在服务列表里了。",
            Toast.LENGTH_SHORT
        ).show()
    }

    override fun diagBlock(): String = buildString {
        val c = state
        // Content reports cache or fresh fetch, Failure reports its message, and any other state
        // (Loading) reads as loading.
        append("列表来源：" + when (c) {
            is AllServicesUiState.Content -> if (c.fromCache) "缓存" else "刚拉取"
            is AllServicesUiState.Failure -> "失败：" + c.message
            else -> "加载中"
        })
        append('\n')
        // This is null when no entry has been recorded yet, and then it is shown as "无".
        val last = Diagnostics.lastEntry(this@AllServicesActivity)
        append("最近打开：" + (last ?: "无"))
    }

    private fun openEntry(entry: OfficialAppEntry) {
        val rawUrl = entry.url.trim()
        if (!rawUrl.startsWith("http")) {
            Toast.makeText(this, "这个原版服务没有提供网页地址，当前版本暂不支持打开。", Toast.LENGTH_SHORT).show()
            return
        }
        // 注入会话后生成实际访问地址，并记录本次打开供诊断使用
        AuthManager.injectSession(this)
        // The target is built after injectSession, from the trimmed url, the entry type and the
        // value returned by AuthManager.verify.
        val target = SportsPlatform.officialUrl(rawUrl, entry.type, AuthManager.verify(this))
        // Recorded before the page opens, so diagBlock's last-opened line shows this entry.
        Diagnostics.recordEntry(this, entry.name, entry.type, target, entry.openWith)
        openWeb(
            context = this,
            url = target,
            title = entry.name.ifBlank { "原版服务" },
            weishao = true,
        )
    }
}
