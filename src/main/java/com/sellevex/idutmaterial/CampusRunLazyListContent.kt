/*
 * Builds the campus run screen's lazy list as a function object that receives the LazyListScope.
 * The login item always comes first. The refresh, status, actions and detail items follow only for
 * a monitored session. The physique, note and spacer items always close the list.
 */
package com.sellevex.idutmaterial

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

internal class CampusRunLazyListContent(
    private val onLogin: () -> Unit,
    private val state: MutableState<CampusRunUiState>,
    private val refreshKey: Int,
    private val onRefresh: () -> Unit,
    private val onOpenRunWeb: () -> Unit,
    private val onOpenPhysiqueWeb: () -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.item(content = CampusRunLoginItem(onLogin, state))
        // Run details are only listed for a logged-in session that is being monitored
        if (state.value.hasSession && state.value.monitoring) {
            scope.item(content = CampusRunRefreshItem(refreshKey))
            scope.item(content = CampusRunStatusItem(state))
            scope.item(content = CampusRunActionsItem(onRefresh, onOpenRunWeb, state))
            scope.item(content = CampusRunDetailItem(state))
        }
        // Emitted whatever the session state, so the physique entry stays present when logged out.
        scope.item(content = CampusRunPhysiqueItem(onOpenPhysiqueWeb))
        scope.item(content = CampusRunStaticContent.MonitoringNote)
        scope.item(content = CampusRunStaticContent.BottomSpacer)
    }
}
