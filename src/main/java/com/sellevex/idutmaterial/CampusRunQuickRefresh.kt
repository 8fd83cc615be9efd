package com.sellevex.idutmaterial

import android.content.Context
import com.sellevex.idutmaterial.data.SportsRepository
import kotlinx.coroutines.CancellationException

/** One load of the run status into CampusRunService's notification; the heartbeat calls it directly. */
object CampusRunQuickRefresh {
    suspend fun refresh(context: Context) {
        try {
            val snapshot = SportsRepository.load(context)
            val title = listOf("校园跑", snapshot.statusLabel).filter { it.isNotBlank() }.joinToString(" · ")
            val countdown = snapshot.countdownSeconds?.takeIf { snapshot.isRunning }
                ?.let { " · 剩余 %d:%02d".format(it / 60, it % 60) }.orEmpty()
            val count = snapshot.completedCount?.let { " · 本学期 $it/${snapshot.targetCount} 次" }.orEmpty()
            CampusRunService.showStatus(context, title, "${snapshot.distanceMeters}/${snapshot.goalMeters} 米$countdown$count")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CampusRunService.showStatus(context, "校园跑", e.message ?: "校园跑状态读取失败")
        }
    }
}
