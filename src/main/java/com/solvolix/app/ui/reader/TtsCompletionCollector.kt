package com.solvolix.app.ui.reader

import kotlinx.coroutines.flow.FlowCollector

/**
 * Handles TTS completion events and auto-advances to the next chapter if
 * continuing across chapters is enabled.
 */
internal class TtsCompletionCollector(private val model: ReaderViewModel) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // The emitted value is ignored, and only this setting decides whether to advance.
        if (model.continueTtsAcrossChapters) {
            model.continueReadingNextChapter()
        }
    }
}
