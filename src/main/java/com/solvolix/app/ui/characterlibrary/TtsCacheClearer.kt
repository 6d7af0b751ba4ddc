/*
 * Clears the local TTS segment-audio cache under the persistent root derived from the view model's
 * app context.
 */
package com.solvolix.app.ui.characterlibrary

import com.solvolix.app.domain.tts.TTSCacheStorage

/** 清空本地 TTS 段音频缓存([TTSCacheStorage.persistentRoot] 下)。 */
internal class TtsCacheClearer(private val viewModel: CharacterLibraryViewModel) {
    /** 返回 clearTtsSegmentCache 的结果;异常包成 failure。 */
    fun clear(): Result<Int> = runCatching {
        // runCatching turns any thrown exception into a failed Result instead of letting it reach
        // the caller.
        viewModel.ttsController.clearTtsSegmentCache(TTSCacheStorage.persistentRoot(viewModel.appContext))
    }
}
