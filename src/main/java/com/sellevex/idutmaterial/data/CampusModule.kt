/*
 * Describes one campus module entry with its URL, category and Compose icon, plus display and
 * access flags.
 */
package com.sellevex.idutmaterial.data

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Only id through icon are required; login defaults to needed, and every other flag defaults off.
 */
data class CampusModule(
    val id: String,
    val name: String,
    val description: String,
    val url: String,
    val category: ModuleCategory,
    val icon: ImageVector,
    val needsLogin: Boolean = true,
    val desktopMode: Boolean = false,
    val note: String? = null,
    val iconUrl: String? = null,
    val officialType: String? = null,
    val officialAppId: String? = null,
    val isOfficial: Boolean = false,
    val showInQuickAccess: Boolean = false,
)
