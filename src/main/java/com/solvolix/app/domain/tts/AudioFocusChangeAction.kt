/*
 * Maps an audio focus change code onto the TTS controller: permanent loss pauses playback and
 * gives focus back, transient loss (including a duck request) pauses under a resumable reason, and
 * regaining focus restores full volume and resumes.
 */
package com.solvolix.app.domain.tts

import android.media.AudioManager

internal class AudioFocusChangeAction(
    private val change: Int,
    private val controller: TTSController
) {
    fun onFocusChange() {
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS -> {
                controller.pauseInternal(null, "朗读已暂停")
                controller.abandonAudioFocus()
            }

            // A duck request is handled like a transient loss, so playback pauses instead of
            // playing on at lower volume.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                controller.pauseAutomatically(
                    TTSController.AutomaticPauseReason.AUDIO_FOCUS_TRANSIENT,
                    "音频被占用，朗读已暂停",
                    false
                )
            }

            AudioManager.AUDIOFOCUS_GAIN -> {
                controller.mediaPlayer?.setVolume(1f, 1f)
                controller.resumeAutomatically(TTSController.AutomaticPauseReason.AUDIO_FOCUS_TRANSIENT)
            }
        }
    }
}
