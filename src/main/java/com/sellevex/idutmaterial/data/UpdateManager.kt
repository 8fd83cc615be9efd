package com.sellevex.idutmaterial.data

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the update dialog's state for AppRoot: checks through UpdateRepository against the
 * installed versionName, downloads the offered file and hands it to the system installer.
 */
object UpdateManager {
    private val _state = MutableStateFlow<UpdateUiState>(UpdateUiState.Idle)
    val state: StateFlow<UpdateUiState> = _state.asStateFlow()

    // Downloads outlive the screen that started them, so they run in their own scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * A manual check reports every outcome; the silent one at start-up only speaks up when a newer
     * version exists, so a failed or up-to-date check stays invisible.
     */
    suspend fun check(context: Context, manual: Boolean) {
        if (manual) _state.value = UpdateUiState.Checking
        val current = currentVersion(context)
        when (val result = UpdateRepository.check(current)) {
            is UpdateCheckResult.Available -> _state.value = UpdateUiState.Available(result.info)
            is UpdateCheckResult.NoUpdate ->
                if (manual) _state.value = UpdateUiState.NoUpdate(result.latestVersion ?: current)
            is UpdateCheckResult.Failure ->
                if (manual) _state.value = UpdateUiState.Error(result.message)
        }
    }

    /** Tries the download mirrors first, then the direct URL; on success opens the installer. */
    fun download(context: Context, info: UpdateInfo) {
        val app = context.applicationContext
        _state.value = UpdateUiState.Downloading(info.version, 0)
        scope.launch {
            val file = File(File(app.cacheDir, "updates").apply { mkdirs() }, "MyDUT-${info.version}.apk")
            val urls = UpdateRepository.downloadMirrors.map { UpdateRepository.mirrorUrl(it, info.downloadUrl) } +
                UpdateRepository.directFallbackUrl(info.downloadUrl)
            val done = urls.any { url -> runCatching { fetch(url, file, info.version) }.getOrDefault(false) }
            if (!done) {
                _state.value = UpdateUiState.Error("下载失败，请检查网络后重试。")
                return@launch
            }
            val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file)
            app.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
            // Cleared only once the installer is asked for, so the dialog never closes on a half-done job.
            _state.value = UpdateUiState.Idle
        }
    }

    fun dismiss() {
        _state.value = UpdateUiState.Idle
    }

    private fun currentVersion(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

    /** Writes url to file, publishing the percent as it goes (-1 while the length is unknown). */
    private fun fetch(url: String, file: File, version: String): Boolean {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "MyDUT")
        }
        try {
            if (conn.responseCode !in 200..299) return false
            val total = conn.contentLengthLong
            var read = 0L
            conn.inputStream.use { input ->
                file.outputStream().use { out ->
                    val buf = ByteArray(16 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        read += n
                        val percent = if (total > 0) (read * 100 / total).toInt() else -1
                        _state.value = UpdateUiState.Downloading(version, percent)
                    }
                }
            }
            return total <= 0 || read == total
        } finally {
            conn.disconnect()
        }
    }
}
