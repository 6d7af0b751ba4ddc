/*
 * Bridges a flow of scene images into Compose state, so the latest emission becomes the current
 * popped scene.
 */
package com.solvolix.app.ui.reader

import kotlinx.coroutines.flow.FlowCollector

/** 收集弹出的场景图并写入 poppedScene 状态 */
internal class PoppedSceneCollector(private val poppedScene: androidx.compose.runtime.MutableState<com.solvolix.app.domain.model.SceneImage?>) : FlowCollector<com.solvolix.app.domain.model.SceneImage?> {
    /**
     * A null emission clears the state, and each new value replaces the previous one.
     */
    override suspend fun emit(value: com.solvolix.app.domain.model.SceneImage?) { poppedScene.value = value }
}
