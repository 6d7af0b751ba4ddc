/*
 * Shows the reload button's label, switching to the in-progress text while reloading is true.
 */
package com.solvolix.app.ui.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ReloadButtonLabel(
    private val reloading: Boolean,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(if (reloading) "重新分段中…" else "重新分段")
    }
}
