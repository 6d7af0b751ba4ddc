/*
 * Builds a Compose row slot that shows the number of pending jobs as text.
 */
package com.solvolix.app.ui.characterlibrary

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.solvolix.app.service.MacJob

/**
 * An empty list shows 0.
 */
internal fun QueueBannerBadgeContent(pending: List<MacJob>): @Composable RowScope.() -> Unit {
    return { Text(pending.size.toString()) }
}
