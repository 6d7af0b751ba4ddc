package com.solvolix.app.ui.reader

import kotlinx.coroutines.flow.FlowCollector

/** Relays each scene-image failure reason to its sink; see [ImageReadyCollector]. */
internal class ImageErrorCollector(private val model: ReaderViewModel) : FlowCollector<String> {
    /**
     * Awaits the model's emit, so failures are relayed in order.
     */
    override suspend fun emit(value: String): Unit = model._imageError.emit(value)
}
