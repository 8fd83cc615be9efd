package com.sellevex.idutmaterial

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Adds list rows in fixed display order. The login row, the physique row and the two trailing
 * static rows appear regardless of session state.
 */
private class CampusRunLazyListContent(
    private val onLogin: () -> Unit,
    private val state: MutableState<CampusRunUiState>,
    private val refreshKey: Int,
    private val onRefresh: () -> Unit,
    private val onOpenRunWeb: () -> Unit,
    private val onOpenPhysiqueWeb: () -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.`item`(content = composableLambdaInstance(-1628508981, true, CampusRunLoginItem(onLogin, state)) as @Composable LazyItemScope.() -> Unit)
        // Run details are only listed for a logged-in session that is being monitored
        if (state.value.hasSession && state.value.monitoring) {
            // The refresh row gets refreshKey as it was when this content was built, so a new key
            // needs a rebuilt list.
            scope.`item`(content = composableLambdaInstance(-165005338, true, CampusRunRefreshItem(refreshKey)) as @Composable LazyItemScope.() -> Unit)
            scope.`item`(content = composableLambdaInstance(1551233821, true, CampusRunStatusItem(state)) as @Composable LazyItemScope.() -> Unit)
            scope.`item`(content = composableLambdaInstance(1156829982, true, CampusRunActionsItem(onRefresh, onOpenRunWeb, state)) as @Composable LazyItemScope.() -> Unit)
            scope.`item`(content = composableLambdaInstance(762426143, true, CampusRunDetailItem(state)) as @Composable LazyItemScope.() -> Unit)
        }
        // Listed after any run rows, or straight after login when they are skipped.
        scope.`item`(content = composableLambdaInstance(-1875251006, true, CampusRunPhysiqueItem(onOpenPhysiqueWeb)) as @Composable LazyItemScope.() -> Unit)
        scope.`item`(content = `ComposableSingletons$CampusRunActivityKt`.`lambda-6`)
        scope.`item`(content = `ComposableSingletons$CampusRunActivityKt`.`lambda-7`)
    }
}
