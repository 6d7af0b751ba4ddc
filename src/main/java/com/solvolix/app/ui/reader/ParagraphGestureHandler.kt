/*
 * Feeds a paragraph's pointer input into sentence selection, running select() from a
 * SentenceSelectionGesture for every gesture. The state objects are passed through as given, so
 * the gesture's writes reach every holder of the same instances.
 */
package com.solvolix.app.ui.reader

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.TextLayoutResult

internal class ParagraphGestureHandler(
    private val paragraph: String,
    private val index: Int,
    private val paragraphs: List<String>,
    private val textLayoutResult: MutableState<TextLayoutResult?>,
    private val dragSel: MutableState<CrossRange?>,
    private val paraCoords: SnapshotStateMap<Int, LayoutCoordinates>,
    private val paraLayouts: SnapshotStateMap<Int, TextLayoutResult>,
    private val sentenceSelection: MutableState<ReaderSentenceSelection?>,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // Built once per call of this block, so every gesture in the loop reuses the same object.
        val gesture = SentenceSelectionGesture(paragraph, index, paragraphs, textLayoutResult, dragSel, paraCoords, paraLayouts, sentenceSelection)
        scope.awaitEachGesture { with(gesture) { select() } }
    }
}
