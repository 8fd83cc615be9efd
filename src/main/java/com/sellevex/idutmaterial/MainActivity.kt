package com.sellevex.idutmaterial

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.sellevex.idutmaterial.data.AuthManager
import com.sellevex.idutmaterial.data.LoginBus
import com.sellevex.idutmaterial.ui.theme.IdutTheme
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Notes
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.sellevex.idutmaterial.data.CampusModule
import com.sellevex.idutmaterial.data.HomeShortcutStore
import com.sellevex.idutmaterial.data.MessageRepository
import com.sellevex.idutmaterial.data.OfficialServiceStore
import com.sellevex.idutmaterial.data.SchoolAppRepository
import com.sellevex.idutmaterial.data.SportsPlatform
import com.sellevex.idutmaterial.data.UpdateManager
import com.sellevex.idutmaterial.ui.HomeScreen
import com.sellevex.idutmaterial.ui.MessagesScreen
import com.sellevex.idutmaterial.ui.ProfileScreen
import com.sellevex.idutmaterial.ui.ServicesScreen
import com.sellevex.idutmaterial.ui.UpdateDialog
import com.sellevex.idutmaterial.web.SportsWebActivity
import com.sellevex.idutmaterial.web.WebActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * This is registered as a property because launchers must be registered before the activity
     * starts. The user's choice is ignored.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* 用户选择结果，不论同意与否都继续 */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        AuthManager.injectSession(this)
        LoginBus.refresh(this)

        // This is read once per creation, and a null intent counts as false.
        val openMessages = intent?.getBooleanExtra("open_messages", false) ?: false

        setContent {
            IdutTheme {
                AppRoot(startTab = if (openMessages) 1 else 0)
            }
        }

        requestNotificationPermissionIfNeeded()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent lets the recreated activity's onCreate read this intent's extras, because
        // openMessages is only captured at creation.
        setIntent(intent)
        if (intent.getBooleanExtra("open_messages", false)) {
            recreate()
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}

/*
 * Builds the app's root screen: a four-tab bottom bar over home, messages, services and profile
 * content, with the selected tab kept across recreation. Startup effects check for updates,
 * refresh login state and poll messages every minute, while a resume observer refreshes login and
 * bumps refreshKey so the tab screens reload. Every screen opens campus modules through the one
 * openModule lambda, which routes by module id to native activities or to WebActivity.
 * UpdateDialog is composed after the Scaffold and shows whatever UpdateManager's state holds.
 */
@Composable
fun AppRoot(startTab: Int = 0) {
    val context = LocalContext.current
    // rememberSaveable keeps the tab across configuration changes; startTab only seeds the first
    // composition, so a later change to the argument is ignored.
    var selectedTab by rememberSaveable { mutableIntStateOf(startTab) }
    // A counter passed to every tab screen; incrementing it, on resume or after removing a
    // service, is the signal they get to reload.
    var refreshKey by remember { mutableIntStateOf(0) }
    // Collected as state, so a login change recomposes the tabs and restarts the grade-entry
    // effect keyed on it.
    val loggedIn by LoginBus.state.collectAsState()
    val updateState by UpdateManager.state.collectAsState()
    val scope = rememberCoroutineScope()

    // 启动时静默检查更新；并立刻 + 每 60s 后台轮询一次新消息。
    LaunchedEffect(Unit) {
        UpdateManager.check(context, manual = false)
    }
    // Keyed on Unit, so it starts once and is cancelled only when AppRoot leaves composition,
    // which is what ends the endless loop; the session is injected before the login refresh in
    // this coroutine.
    LaunchedEffect(Unit) {
        AuthManager.injectSession(context)
        LoginBus.refresh(context)
        while (true) {
            // runCatching keeps one failed poll from stopping the polls that follow.
            runCatching { MessageRepository.poll(context, notifyNew = true) }
            // The first poll runs immediately, then one every 60 000 ms; the delay is also where
            // cancellation takes effect.
            delay(60_000)
        }
    }
    // Runs again whenever loggedIn changes, and only a true value resolves the grade entry under
    // the key grade_query, which the score branch below reads back with cached.
    LaunchedEffect(loggedIn) {
        if (loggedIn) {
            runCatching {
                SchoolAppRepository.resolve(context, listOf("成绩查询", "成绩"), "grade_query", false)
            }
        }
    }

    // 每次回到前台都刷新一次登录态。
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner so a new owner gets its own observer; onDispose removes it so a disposed
    // screen stops refreshing.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                LoginBus.refresh(context)
                refreshKey++
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Branches are tested in order: fixed ids first, then isOfficial, then plain web, so a module
    // whose id matches an early branch never reaches the official or web handling.
    val openModule: (CampusModule) -> Unit = { module ->
        when {
            module.id == "schedule" -> context.startActivity(Intent(context, ScheduleActivity::class.java))
            module.id == "score" -> {
                // When grade_query is cached, its url and type go through officialUrl with the
                // verify result; when it isn't, the fixed URL is used and entry == null turns
                // desktop mode on.
                val entry = SchoolAppRepository.cached(context, "grade_query")
                val url = entry?.let { SportsPlatform.officialUrl(it.url, it.type, AuthManager.verify(context)) }
                    ?: "https://jxgl.dlut.edu.cn/student/for-std/grade/sheet"
                AuthManager.injectSession(context)
                context.startActivity(Intent(context, WebActivity::class.java).apply {
                    putExtra("extra_url", url); putExtra("extra_title", "成绩查询")
                    putExtra("extra_desktop", entry == null)
                })
            }
            module.id == "exam" -> context.startActivity(Intent(context, ExamActivity::class.java))
            module.id == "ecard" -> context.startActivity(Intent(context, CardActivity::class.java))
            module.id == "network" -> context.startActivity(Intent(context, NetworkActivity::class.java))
            module.id == "campus_run" -> context.startActivity(Intent(context, CampusRunActivity::class.java))
            module.id == "smart_xuegong" -> context.startActivity(Intent(context, SmartXuegongActivity::class.java))
            module.id == "physique" -> context.startActivity(Intent(context, SportsWebActivity::class.java).apply {
                putExtra("extra_mode", "view")
                putExtra("extra_path", "/mobile/#/physica")
                putExtra("extra_title", "体质测评")
            })
            // Official modules get the same URL building as the score entry and are opened with
            // weishao set to true.
            module.isOfficial -> {
                AuthManager.injectSession(context)
                val url = SportsPlatform.officialUrl(module.url, module.officialType, AuthManager.verify(context))
                openWeb(context, url, module.name, module.desktopMode, weishao = true)
            }
            else -> {
                AuthManager.injectSession(context)
                openWeb(context, module.url, module.name, desktop = module.desktopMode)
            }
        }
    }
    val openLogin = { context.startActivity(Intent(context, LoginActivity::class.java)) }

    Scaffold(
        bottomBar = {
            NavigationBar {
                NavigationBarItem(selected = selectedTab == 0, onClick = { selectedTab = 0 }, icon = { Icon(Icons.Filled.Home, null) }, label = { Text("首页") })
                NavigationBarItem(selected = selectedTab == 1, onClick = { selectedTab = 1 }, icon = { Icon(Icons.AutoMirrored.Filled.Notes, null) }, label = { Text("通知") })
                NavigationBarItem(selected = selectedTab == 2, onClick = { selectedTab = 2 }, icon = { Icon(Icons.Filled.Widgets, null) }, label = { Text("服务") })
                NavigationBarItem(selected = selectedTab == 3, onClick = { selectedTab = 3 }, icon = { Icon(Icons.Filled.Person, null) }, label = { Text("我的") })
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            // Any value other than 0, 1 or 2 falls to the profile tab, so an out-of-range startTab
            // shows ProfileScreen.
            when (selectedTab) {
                0 -> HomeScreen(loggedIn, refreshKey, openModule, openLogin)
                1 -> MessagesScreen(refreshKey, openLogin)
                // Removing a service deletes it from OfficialServiceStore, drops its id from the
                // saved home shortcuts, and bumps refreshKey so the lists recompose without it.
                2 -> ServicesScreen(
                    refreshKey,
                    openModule,
                    removeService = { module ->
                        OfficialServiceStore.remove(context, module.id)
                        HomeShortcutStore.save(context, HomeShortcutStore.load(context) - module.id)
                        refreshKey++
                        Toast.makeText(context, "已从服务列表移除", Toast.LENGTH_SHORT).show()
                    },
                    openAllServices = { context.startActivity(Intent(context, AllServicesActivity::class.java)) },
                )
                else -> ProfileScreen(loggedIn, openLogin, {}, {
                    // Manual checks run in the composition's coroutine scope, so leaving AppRoot
                    // cancels one still in progress.
                    scope.launch { UpdateManager.check(context, manual = true) }
                })
            }
        }
    }

    // Renders from updateState on every recomposition; install downloads the offered info and
    // dismiss goes straight to UpdateManager.
    UpdateDialog(
        state = updateState,
        onDownload = { info -> UpdateManager.download(context, info) },
        onDismiss = UpdateManager::dismiss,
    )
}

/**
 * Puts url, title and both flags into the intent as extras; the flags default to false, so a call
 * with only url and title opens a page with desktop and weishao both off.
 */
fun openWeb(context: Context, url: String, title: String, desktop: Boolean = false, weishao: Boolean = false) {
    context.startActivity(Intent(context, WebActivity::class.java).apply {
        putExtra("extra_url", url); putExtra("extra_title", title)
        putExtra("extra_desktop", desktop); putExtra("extra_weishao", weishao)
    })
}
