package com.solvolix.app.ui.reader

import kotlinx.coroutines.flow.SharedFlow

/** Subscribes to TTS completion events and hands each one to [TtsCompletionCollector]. */
internal class TtsCompletionObserver(
    private val completionEvents: SharedFlow<Long>,
    private val model: ReaderViewModel,
) {
    /**
     * Returns Nothing because collecting a SharedFlow never completes, so only cancellation ends
     * it.
     */
    suspend fun observe(): Nothing = completionEvents.collect(TtsCompletionCollector(model))
}
