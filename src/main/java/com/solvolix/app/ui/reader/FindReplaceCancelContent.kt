/*
 * Fills a row-scoped button slot with the cancel label, tinted with the reader content color.
 */
package com.solvolix.app.ui.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun RowScope.FindReplaceCancelContent(readerContentColor: Color) {
    Text(
        text = "取消",
        color = readerContentColor,
    )
}
