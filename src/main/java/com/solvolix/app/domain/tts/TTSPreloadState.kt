/*
 * Models sentence preloading as one of four states: idle, running with completed and total counts,
 * success with a total, or an error message.
 */
package com.solvolix.app.domain.tts

/**
 * 预加载状态
 */
sealed class TTSPreloadState {
    object Idle : TTSPreloadState()
    data class Running(
        val completedCount: Int = 0,
        val totalCount: Int = 0,
        val currentSentenceText: String? = null
    ) : TTSPreloadState()
    data class Success(val totalCount: Int = 0) : TTSPreloadState()
    data class Error(val message: String) : TTSPreloadState()
}
