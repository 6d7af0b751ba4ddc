/*
 * Turns pointer input into sentence taps by handing every short tap to a SentenceTapHandler, which
 * is built from the caller's callback and the shared selection state.
 */
package com.solvolix.app.ui.reader

import androidx.compose.foundation.gestures.detectTapGestures

/**
 * 句子点击检测：长按为空操作，单击交给 SentenceTapHandler。
 */
internal suspend fun androidx.compose.ui.input.pointer.PointerInputScope.detectSentenceTaps(
    onTap: () -> Unit,
    sentenceSelection: androidx.compose.runtime.MutableState<ReaderSentenceSelection?>
) {
    // A non-null onLongPress makes a press held past the long-press timeout end in the empty
    // handler, so onTap fires only for short taps.
    detectTapGestures(
        onLongPress = {},
        onTap = SentenceTapHandler(onTap, sentenceSelection)
    )
}
