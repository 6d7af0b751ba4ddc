/*
 * Animates the log list to its last entry and does nothing on an empty log, where size - 1 would
 * be -1.
 */
package com.solvolix.app.ui.characterlibrary

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

internal suspend fun scrollLogToLatest(
  analyzeLog: State<List<String>>,
  logState: LazyListState,
) {
  analyzeLog.value.takeIf { it.isNotEmpty() }?.let { l ->
    logState.animateScrollToItem(l.size - 1)
  }
}
