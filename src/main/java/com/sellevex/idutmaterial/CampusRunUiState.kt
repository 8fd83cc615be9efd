package com.sellevex.idutmaterial

import com.sellevex.idutmaterial.data.CampusRunSnapshot

/** 跑操页面 UI 状态：会话 / 概览 / 错误，以及自动监控标记。 */
internal data class CampusRunUiState(
    val hasSession: Boolean = false,
    val snapshot: CampusRunSnapshot? = null,
    val error: String? = null,
    val monitoring: Boolean = false,
    val loading: Boolean = true,
)
