package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Last item of the home list: the unofficial-client note. */
@Composable
internal fun LazyItemScope.HomeFooter() {
    HomeScreenStaticContent.FooterNote(this)
}
