package com.solvolix.app.data.repository

import com.solvolix.app.domain.tts.TTSConfig
import kotlinx.coroutines.flow.FlowCollector

// Emits the default TTS config when the upstream flow fails.
internal suspend fun ttsConfigFlowFallback(
    collector: FlowCollector<TTSConfig>,
    e: Throwable
) {
    // Collectors receive one fresh TTSConfig() in place of the thrown error.
    collector.emit(TTSConfig())
}
