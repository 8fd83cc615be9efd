/*
 * Restores the saved login session when the process starts and keeps it fresh while the app is in
 * use. onCreate enables WebView cookies, injects the stored session, then starts a background
 * session check on the io scope. A lifecycle callback attaches DebugOverlay to each created or
 * resumed Activity. On resume it repeats the session check and an skey check, at most once per ten
 * minutes, using lastSessionRefresh, which it shares with onCreate. Notification channels and
 * periodic jobs are set up last.
 */
package com.sellevex.idutmaterial

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock
import android.webkit.CookieManager
import com.sellevex.idutmaterial.data.AuthManager
import com.sellevex.idutmaterial.data.SessionRefresher
import com.sellevex.idutmaterial.notification.MessageNotifications
import com.sellevex.idutmaterial.notification.MessagePollingScheduler
import com.sellevex.idutmaterial.notification.ReminderNotifications
import com.sellevex.idutmaterial.notification.ReminderScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class IDUTApp : Application() {

    // App 级 IO 协程作用域，子任务失败互不影响
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 上次前台补水的时间，限频避免每个 Activity resume 都打网络
    private var lastSessionRefresh = 0L

    override fun onCreate() {
        super.onCreate()

        // ★★ 关键：尽可能早地把持久化的登录 Cookie 恢复回来
        runCatching {
            CookieManager.getInstance().setAcceptCookie(true)
        }
        // Runs after cookies are enabled, and any exception is discarded so that startup
        // continues.
        runCatching { AuthManager.injectSession(this) }

        // ★★ 冷启动先确保会话可用
        lastSessionRefresh = SystemClock.elapsedRealtime()
        // The stamp set just above means a resume right after launch falls inside the throttle
        // window and does not repeat this check.
        io.launch { runCatching { SessionRefresher.ensure(this@IDUTApp) } }

        // 每次 Activity resume 都补水，绝大多数情况命中限频逻辑
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                runCatching { com.sellevex.idutmaterial.data.DebugOverlay.attach(activity) }
                val now = SystemClock.elapsedRealtime()
                // The window is 10 × 60 × 1000 = 600000 ms. A resume 5 minutes after the last
                // refresh returns here, and one after 11 minutes proceeds.
                if (now - lastSessionRefresh < 10 * 60 * 1000L) return
                // The stamp is set before launching, so quick repeated resumes do not queue
                // duplicate checks while one is still running.
                lastSessionRefresh = now
                io.launch { runCatching { SessionRefresher.ensure(this@IDUTApp) } }
                // 借同一次前台时机顺手备一份 skey。
                // 每次切回应用都会补水，绝大多数情况命中限频逻辑
                io.launch { runCatching { SessionRefresher.ensureSkey(this@IDUTApp) } }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                runCatching { com.sellevex.idutmaterial.data.DebugOverlay.attach(activity) }
            }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })

        // 消息与提醒通知：建好渠道 + 排好周期任务
        runCatching {
            // All four steps share one runCatching, so if an earlier step throws, the later ones
            // are skipped.
            MessageNotifications.ensureChannel(this)
            ReminderNotifications.ensureChannels(this)
            MessagePollingScheduler.schedule(this)
            ReminderScheduler.onAppStart(this)
        }

    }
}
