/*
 * Shows the home shortcuts as a sideways-scrolling row of 84dp tiles, each an icon over a one-line
 * name. A tap passes that tile's module to onOpenModule, and the caller decides how to open it.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.sellevex.idutmaterial.data.CampusModule

/** The home shortcuts, in the saved order; tapping one opens its module. */
@Composable
internal fun ShortcutRow(shortcuts: List<CampusModule>, onOpenModule: (CampusModule) -> Unit) {
    // Tiles are 10dp apart, and the row scrolls sideways when they do not all fit.
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Keying by CampusModuleIdKey ties each tile to its module across reorders. A lazy list
        // rejects two items with the same key, so shortcuts must not repeat a key.
        items(shortcuts, key = CampusModuleIdKey) { module ->
            Surface(
                modifier = Modifier.width(84.dp).clickable { onOpenModule(module) },
                shape = RoundedCornerShape(18.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
            ) {
                // The 6dp side padding leaves 72dp of the 84dp tile for the name.
                Column(
                    Modifier.padding(vertical = 12.dp, horizontal = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The icon has a null description, so the name below it is what accessibility
                    // services read.
                    Icon(module.icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(26.dp))
                    Spacer(Modifier.height(6.dp))
                    // The name is cut to one line with an ellipsis, so every tile keeps the same
                    // height however long the module's name is.
                    Text(
                        module.name,
                        style = MaterialTheme.typography.labelMedium,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
