package com.sellevex.idutmaterial.data

import android.content.Context

/**
 * A null receiver makes tracing optional, since the append is then skipped.
 */
internal fun StringBuilder?.add(text: String) {
    this?.append(text)
}

private fun CampusMessage.outgoingBy(context: Context): Boolean = false
