/*
 * Formats one map entry as "key=value" text, and can be passed wherever an entry-to-text function
 * is expected.
 */
package com.sellevex.idutmaterial.data

object CookieEntryFormatter : (Map.Entry<String, String>) -> CharSequence {

    override fun invoke(it: Map.Entry<String, String>): CharSequence = "${it.key}=${it.value}"
}
