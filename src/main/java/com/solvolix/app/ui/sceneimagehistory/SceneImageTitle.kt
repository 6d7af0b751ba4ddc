/*
 * Shows the book title after a fixed prefix on a single line, and cuts off longer text with an
 * ellipsis.
 */
package com.solvolix.app.ui.sceneimagehistory

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal class SceneImageTitle(
    private val bookTitle: String
) {
    @Composable
    fun Content() {
        Text(
            text = "场景图历史 · $bookTitle",
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
