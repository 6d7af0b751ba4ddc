package com.solvolix.app.ui.characterlibrary

import com.solvolix.app.service.MacJob
import com.solvolix.app.service.RunningJob
import kotlinx.coroutines.flow.FlowCollector

/**
 * “听听声音”作业收口:prev 跟踪上一次的 runningJob。当上一个 GenerateVoices(试听) 不再是当前作业时,
 * 清掉它对应人物的 _voiceEdits;该作业没有 onlyIds 时清空全部。
 */
internal class VoiceEditsCollector(
    private val viewModel: CharacterLibraryViewModel,
) : FlowCollector<RunningJob?> {
    /**
     * Starts as null, so the first emission never clears any voice edits.
     */
    private var prev: RunningJob? = null

    override suspend fun emit(value: RunningJob?) {
        val prevAlive = prev?.job as? MacJob.GenerateVoices
        // Example: if prev held GenerateVoices with onlyIds [a, b] and the new value is null or
        // has another key, the edits for a and b are removed while other characters' edits stay.
        if (prevAlive != null && (value == null || value.job.key != prevAlive.key)) {
            viewModel._voiceEdits.value = prevAlive.onlyIds?.toSet()
                ?.let { viewModel._voiceEdits.value - it } ?: emptyMap()
        }
        prev = value
    }
}
