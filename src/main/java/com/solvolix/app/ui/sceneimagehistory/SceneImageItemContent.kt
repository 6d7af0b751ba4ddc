/*
 * Renders one lazy-list row. It picks the scene at the given index and builds click and delete
 * handlers for it, which write that scene into the shared preview and pending-delete states.
 */
package com.solvolix.app.ui.sceneimagehistory

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.solvolix.app.domain.model.SceneImage

internal class SceneImageItemContent(
    private val items: List<SceneImage>,
    private val previewState: MutableState<SceneImage?>,
    private val pendingDeleteState: MutableState<SceneImage?>
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun Content(
        scope: LazyItemScope,
        index: Int
    ) {
        val scene = items[index]
        SceneImageCard(
            scene = scene,
            onClick = remember(scene) { OpenPreviewAction(scene, previewState) },
            onDelete = remember(scene) { DeleteRequestAction(scene, pendingDeleteState) },
            modifier = with(scope) {
                // This modifier is only available with LazyItemScope as its receiver, which is why
                // it is built inside with(scope).
                Modifier.animateItemPlacement()
            }
        )
    }
}
