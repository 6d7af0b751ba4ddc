package com.solvolix.app.ui.reader

import com.solvolix.app.domain.model.SceneImage
import kotlinx.coroutines.flow.FlowCollector

/** Relays every completed scene image to [ReaderViewModel]'s image-ready flow. */
internal class ImageReadyCollector(private val model: ReaderViewModel) : FlowCollector<SceneImage> {
    /**
     * Awaits the model's emit, so upstream pauses until the value is accepted.
     */
    override suspend fun emit(value: SceneImage): Unit = model._imageReady.emit(value)
}
