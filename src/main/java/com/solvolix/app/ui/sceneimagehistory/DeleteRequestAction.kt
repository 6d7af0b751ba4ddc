/*
 * When invoked, marks the given scene as awaiting deletion by writing it into the shared
 * pending-delete state.
 */
package com.solvolix.app.ui.sceneimagehistory

import androidx.compose.runtime.MutableState
import com.solvolix.app.domain.model.SceneImage

internal class DeleteRequestAction(
    private val scene: SceneImage,
    private val pendingDeleteState: MutableState<SceneImage?>
) : () -> Unit {
    override fun invoke() {
        pendingDeleteState.value = scene
    }
}
