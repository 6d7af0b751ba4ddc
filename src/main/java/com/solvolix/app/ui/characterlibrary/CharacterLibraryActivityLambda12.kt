package com.solvolix.app.ui.characterlibrary

import androidx.compose.runtime.Composer
import com.solvolix.app.domain.model.Character
import com.solvolix.app.domain.model.CharacterImage
import com.solvolix.app.service.ActState

/**
 * 以捕获的参数重新调用组合函数。
 */
class CharacterLibraryActivityLambda12(
    val character: Character,
    val items: List<CharacterImage>,
    val analyzeActState: ActState,
    val analyzeLog: Pair<*, *>,
    val analyzedCount: Boolean,
    val totalCount: String,
    val count: Int,
    val audioPhase: ActState,
    val lines: Boolean,
    val isPlaying: Boolean,
    val onImageClick: (String) -> Unit,
    val onGenerateImage: () -> Unit,
    val onCancelTask: () -> Unit,
    val onNavigate: () -> Unit,
    val onPlaySample: () -> Unit,
    val onStopPlayback: () -> Unit,
    val onRetry: (String) -> Unit,
    val selectedTaskId: Int,
    val onBackClick: Int
) : Function2<Composer, Int, Unit> {
  override fun invoke(p1: Composer, p2: Int) {
    // Values are passed by position in declared order, then p1 and p2. Several neighbours share a
    // type, so reordering one list without the other still compiles but shifts values.
    CharacterLibraryActivityContent(character, items, analyzeActState, analyzeLog, analyzedCount, totalCount, count, audioPhase, lines, isPlaying, onImageClick, onGenerateImage, onCancelTask, onNavigate, onPlaySample, onStopPlayback, onRetry, selectedTaskId, onBackClick, p1, p2)
  }
}
