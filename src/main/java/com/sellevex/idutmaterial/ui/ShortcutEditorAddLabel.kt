/*
 * Supplies a reusable label for an add action: an outlined plus icon at 18 dp, a 2 dp gap, then
 * the text "添加" (Add).
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:function-naming")
internal object ShortcutEditorAddLabel {
    /**
     * The RowScope receiver means this fits a row-scoped slot such as a Material3 button's
     * content. The icon has no content description because the text beside it already names the
     * action.
     */
    @JvmField
    val content: @Composable (RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(2.dp))
        Text("添加")
    }
}
