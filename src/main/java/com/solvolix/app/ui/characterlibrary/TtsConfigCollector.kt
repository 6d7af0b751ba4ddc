/*
 * Mirrors every emitted TTS config into four view-model states: provider, the per-character
 * narration flag, the saved narrator voice and the narrator seed.
 */
package com.solvolix.app.ui.characterlibrary

import com.solvolix.app.domain.tts.TTSConfig
import kotlinx.coroutines.flow.FlowCollector

/** TTS 配置(provider/每人旁白/旁白音色与种子)镜像到 state。 */
internal class TtsConfigCollector(
    private val viewModel: CharacterLibraryViewModel,
) : FlowCollector<TTSConfig> {
    override suspend fun emit(c: TTSConfig) {
        viewModel._ttsProvider.value = c.provider
        viewModel._perCharNarration.value = c.perCharacterNarration
        viewModel._narratorVoiceSaved.value = c.narratorVoice
        viewModel._narratorSeed.value = c.narratorSeed
    }
}
