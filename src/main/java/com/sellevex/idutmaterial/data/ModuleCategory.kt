/*
 * Three fixed groups for catalog modules, each with a display label.
 */
package com.sellevex.idutmaterial.data

/** 将校内服务按用途分组 */
enum class ModuleCategory(val label: String) {
    STUDY("学习"),
    LIFE("生活"),
    CAMPUS("校园"),
}
