package com.solvolix.app.ui.characterlibrary

import androidx.compose.runtime.Composer
import com.solvolix.app.domain.tts.TTSProvider
import com.solvolix.app.service.ActState

/**
 * 以捕获的参数重新调用组合函数。
 */
class CharacterLibraryActivityLambda25(
    val selectedTaskId: ActState,
    val taskCenterUiState: ActState,
    val modelCapabilities: Int,
    val analyzedCount: Int,
    val totalCount: Boolean,
    val defaultIndex: Boolean,
    val settings: TTSProvider,
    val ollamaBaseUrl: (List<Int>) -> Unit,
    val hfBaseUrl: (List<Int>) -> Unit,
    val server: () -> Unit,
    val cloudSelected: () -> Unit,
    val serverModels: ActState,
    val cloudModels: ActState,
    val onImageEndpointChange: () -> Unit,
    val count: () -> Unit,
    val onShowImagePrompt: () -> Unit,
    val onDismissImagePrompt: ActState,
    val store: Int,
    val onShowAnalyzeConfig: (String) -> Unit,
    val onGenerate: () -> Unit,
    val onTtsSpeedChange: Int,
    val onDismissAnalyzeConfig: Int
) : Function2<Composer, Int, Unit> {
  override fun invoke(p1: Composer, p2: Int) {
    // Values are passed by position in declared order, then p1 and p2. Runs of adjacent ActState,
    // Int and () -> Unit parameters mean a swapped pair still compiles, so keep both lists
    // aligned.
    CharacterLibraryTtsContent(selectedTaskId, taskCenterUiState, modelCapabilities, analyzedCount, totalCount, defaultIndex, settings, ollamaBaseUrl, hfBaseUrl, server, cloudSelected, serverModels, cloudModels, onImageEndpointChange, count, onShowImagePrompt, onDismissImagePrompt, store, onShowAnalyzeConfig, onGenerate, onTtsSpeedChange, onDismissAnalyzeConfig, p1, p2)
  }
}
