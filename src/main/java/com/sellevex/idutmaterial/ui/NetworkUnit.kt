/*
 * Byte-count display unit. format scales a byte count into GB or MB text, and toggle switches
 * between the two units.
 */
package com.sellevex.idutmaterial.ui

import java.util.Locale

enum class NetworkUnit(val label: String) {
    GB("GB"),
    MB("MB");

    fun format(bytes: Long): String {
        // Binary divisors: 1,610,612,736 bytes formats as "1.50 GB" in GB and as "1536.0 MB" in
        // MB.
        val divisor = if (this == GB) 1024.0 * 1024.0 * 1024.0 else 1024.0 * 1024.0
        val decimals = if (this == GB) 2 else 1
        return "%.${decimals}f %s".format(Locale.CHINA, bytes.toDouble() / divisor, label)
    }

    fun toggle(): NetworkUnit = if (this == GB) MB else GB
}
