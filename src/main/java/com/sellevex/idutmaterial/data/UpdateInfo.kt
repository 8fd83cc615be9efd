/*
 * Describes one release: its tag, version, notes and download URL.
 */
package com.sellevex.idutmaterial.data

data class UpdateInfo(
    val tagName: String,
    val version: String,
    val releaseNotes: String,
    val downloadUrl: String,
)
