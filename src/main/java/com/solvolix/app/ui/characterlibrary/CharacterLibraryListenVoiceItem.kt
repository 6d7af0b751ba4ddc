/*
 * Lazy-list item that reads the narrator settings from Compose State holders and passes them, with
 * view-model callbacks, to ListenVoiceHeader. Because .value is read inside the composable, the
 * item recomposes when any of these states change.
 */
package com.solvolix.app.ui.characterlibrary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.solvolix.app.domain.tts.TTSProvider

internal class CharacterLibraryListenVoiceItem(
    private val viewModel: CharacterLibraryViewModel,
    private val perCharNarration: State<Boolean>,
    private val narratorVoice: State<String>,
    private val narratorSeed: State<Int>,
    private val narratorPreviewing: State<Boolean>,
    private val ttsProvider: State<TTSProvider>,
) {
    @Composable operator fun LazyItemScope.invoke() {
        ListenVoiceHeader(
            perCharNarration = perCharNarration.value,
            narratorVoice = narratorVoice.value,
            narratorSeed = narratorSeed.value,
            narratorPreviewing = narratorPreviewing.value,
            showQwenOnlyControls = ttsProvider.value == TTSProvider.FASTER_QWEN,
            onPerCharNarrationChange = viewModel::setPerCharacterNarration,
            onNarratorVoiceChange = viewModel::onNarratorEdited,
            onNarratorPreview = viewModel::previewNarrator,
            onNarratorRerollSeed = viewModel::rerollNarratorSeed,
            onSaveNarratorVoice = viewModel::saveNarratorVoice,
        )
    }
}
