package com.sellevex.idutmaterial.data

/** 官方应用列表中的一条入口。 */
data class OfficialAppEntry(
    val appId: String,
    val name: String,
    val type: String,
    val url: String,
    val openWith: String?,
    val icon: String?,
    val category: String?,
    val description: String
)
