/*
 * Loads through the network repository, passing the application context rather than the caller's
 * context.
 */
package com.sellevex.idutmaterial.ui

import android.content.Context
import com.sellevex.idutmaterial.data.NetworkRepository

private suspend fun loadNetwork(context: Context): NetworkRepository.Result =
    NetworkRepository.load(context.applicationContext)
