/*
 * After a segment finishes, moves the controller to the next segment or ends continuous reading.
 * This happens only if the same session and segment still own playback and the finished player is
 * still the current one.
 */
package com.solvolix.app.domain.tts

import android.media.MediaPlayer

import kotlinx.coroutines.delay

/**
 * 单段播放完成后的"自动推进下一段"动作。
 *
 * [completedSegmentIndex] / [completedPlayer] 用于判定已被新进度覆盖或换源，避免越权推进。
 */
internal class SegmentAdvance(
    private val controller: TTSController,
    private val sessionId: Long,
    private val completedSegmentIndex: Int,
    private val completedPlayer: MediaPlayer
) {
    suspend fun run() {
        val provider = controller.currentConfig?.provider
        if (provider == TTSProvider.DASHSCOPE_QWEN || provider == TTSProvider.OPENAI_COMPAT) {
            // The 150 ms pause before the ownership check applies only to these two providers.
            delay(150)
        }
        if (controller.isCurrentPlaybackTurn(sessionId, completedSegmentIndex)
            && controller.mediaPlayer === completedPlayer
        ) {
            // With 3 segments and index 2 completed, the increment gives 3, which is not below the
            // size, so continuous reading finishes.
            controller.currentSegmentIndex++
            if (controller.currentSegmentIndex < controller.speechSegments.size) {
                controller.synthesizeAndPlaySegment()
            } else {
                controller.finishContinuousReading()
            }
        }
    }
}
