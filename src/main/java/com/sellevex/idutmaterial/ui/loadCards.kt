/*
 * Suspends while the card repository loads with the given context, then returns its result.
 */
package com.sellevex.idutmaterial.ui

import android.content.Context
import com.sellevex.idutmaterial.data.CardRepository

private suspend fun loadCards(context: Context): CardRepository.Result = CardRepository.load(context)
