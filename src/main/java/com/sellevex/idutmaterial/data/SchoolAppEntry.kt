/*
 * An immutable value record for one app entry, where openWith and appId may be null.
 */
package com.sellevex.idutmaterial.data

data class SchoolAppEntry(
    val name: String,
    val type: String,
    val url: String,
    val openWith: String?,
    val appId: String?,
)
