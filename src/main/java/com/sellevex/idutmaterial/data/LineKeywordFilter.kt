package com.sellevex.idutmaterial.data

/**
 * True when any key occurs in the line, ignoring case; an empty key list matches nothing.
 */
private class LineKeywordFilter(private val keys: List<String>) : (String) -> Boolean {
    override fun invoke(line: String): Boolean = keys.any { line.contains(it, ignoreCase = true) }
}
