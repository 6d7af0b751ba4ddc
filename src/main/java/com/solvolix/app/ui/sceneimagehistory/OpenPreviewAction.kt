/*
 * When invoked, opens a preview by storing the given scene in the shared preview state.
 */
package com.solvolix.app.ui.sceneimagehistory

import androidx.compose.runtime.MutableState
import com.solvolix.app.domain.model.SceneImage

internal class OpenPreviewAction(
    private val scene: SceneImage,
    private val previewState: MutableState<SceneImage?>
) : () -> Unit {
    override fun invoke() {
        previewState.value = scene
    }
}
