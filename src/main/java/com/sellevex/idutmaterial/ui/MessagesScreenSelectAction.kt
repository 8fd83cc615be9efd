/*
 * Click action that writes its message into selectedState, so that every composable reading that
 * state sees the new selection.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.runtime.MutableState
import com.sellevex.idutmaterial.data.CampusMessage

internal class MessagesScreenSelectAction(
    private val message: CampusMessage,
    private val selectedState: MutableState<CampusMessage?>,
) : Function0<Unit> {
    override fun invoke() {
        selectedState.value = message
    }
}
