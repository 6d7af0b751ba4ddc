/*
 * Models playback as idle, loading, paused, playing with progress and segment details, or an error
 * with a message.
 */
package com.solvolix.app.domain.tts

/**
 * TTS 播放状态
 */
sealed class TTSState {
    object Idle : TTSState()
    object Loading : TTSState()
    /**
     * Every field has a zero or null default, so Playing() can be built before segment counts are
     * known.
     */
    data class Playing(
        val progress: Float = 0f,
        val currentSegment: Int = 0,
        val totalSegments: Int = 0,
        val remainingTime: Int = 0,
        val currentSentenceText: String? = null
    ) : TTSState()
    object Paused : TTSState()
    data class Error(val message: String) : TTSState()
}
