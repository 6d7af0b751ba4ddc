package com.solvolix.app.data.repository

import com.solvolix.app.domain.tts.TTSConfig
import kotlinx.coroutines.flow.FlowCollector

// Emits the default TTS config when the upstream flow fails.
internal suspend fun ttsConfigFallback(
    collector: FlowCollector<TTSConfig>,
    e: Throwable
) {
    // This uses the TTSConfig() defaults, not any defaults passed to TtsConfigCollector.
    collector.emit(TTSConfig())
}
