/*
 * Turns pointer input on one paragraph into a reader selection. A tap selects the sentence under
 * the finger, and a long press starts a drag whose range can end in another paragraph. The gesture
 * reads state filled by the paragraphs' layouts: textLayoutResult for its own text, and paraCoords
 * with paraLayouts, keyed by paragraph index, to find which paragraph a drag point is over. While
 * dragging it writes the live range to dragSel. On release it clears dragSel and writes an ordered
 * range to sentenceSelection, using sentenceBounds for taps and for long presses without movement.
 */
package com.solvolix.app.ui.reader

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.TextLayoutResult

/**
 * 一次手势：单击段落选中所点的整句；长按后拖动选择一段文字，可跨段落（拖动中写入 dragSel，松手后写入
 * sentenceSelection）。长按前移动超过 touch slop 的手势不处理，留给滚动/翻页。
 */
internal class SentenceSelectionGesture(
    private val paragraph: String,
    private val index: Int,
    private val paragraphs: List<String>,
    private val textLayoutResult: MutableState<TextLayoutResult?>,
    private val dragSel: MutableState<CrossRange?>,
    private val paraCoords: SnapshotStateMap<Int, LayoutCoordinates>,
    private val paraLayouts: SnapshotStateMap<Int, TextLayoutResult>,
    private val sentenceSelection: MutableState<ReaderSentenceSelection?>,
) {
    suspend fun AwaitPointerEventScope.select() {
        val down = awaitFirstDown()
        // Without a layout the press is left unhandled.
        val layout = textLayoutResult.value ?: return
        var up: PointerInputChange? = null
        // true = 单击抬起，false = 移动或被别人消费，null = 长按
        val tapped = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
            var result: Boolean? = null
            while (result == null) {
                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
                if (change == null || change.isConsumed ||
                    (change.position - down.position).getDistance() > viewConfiguration.touchSlop
                ) {
                    // Moving past touch slop, losing the pointer, or the event being consumed
                    // elsewhere all give up the gesture.
                    result = false
                } else if (change.changedToUp()) {
                    up = change
                    result = true
                }
            }
            result
        }
        if (tapped == false) return
        if (tapped == true) {
            // Consuming the release keeps other handlers from treating it as a tap as well.
            up?.consume()
            val (start, end) = sentenceBounds(paragraph, layout.getOffsetForPosition(down.position))
            sentenceSelection.value = ReaderSentenceSelection(index, start, end)
            return
        }
        // 长按：从按下处开始拖动选择
        val startChar = layout.getOffsetForPosition(down.position)
        dragSel.value = CrossRange(index, startChar, index, startChar)
        while (true) {
            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
            // Each drag event is consumed, so scrolling or paging does not move along with the
            // selection.
            change.consume()
            if (!change.pressed) break
            // When the point lies over no paragraph, the end keeps its last value.
            locate(change.position)?.let { (para, char) ->
                dragSel.value = dragSel.value?.copy(endPara = para, endChar = char)
            }
        }
        val range = dragSel.value ?: return
        dragSel.value = null
        // Orders the two ends. For example, a drag from paragraph 3, char 10 back to paragraph 1,
        // char 4 becomes start (1, 4) and end (3, 10).
        val forward = range.startPara < range.endPara ||
            (range.startPara == range.endPara && range.startChar <= range.endChar)
        val (sp, sc, ep, ec) = if (forward) {
            listOf(range.startPara, range.startChar, range.endPara, range.endChar)
        } else {
            listOf(range.endPara, range.endChar, range.startPara, range.startChar)
        }
        sentenceSelection.value = if (sp == ep && sc == ec) {
            // 长按未拖动：选中所在整句
            val (start, end) = sentenceBounds(paragraph, sc)
            ReaderSentenceSelection(index, start, end)
        } else {
            // The end character is clamped to the end paragraph's length when that paragraph is
            // known. The end paragraph is passed as the last argument.
            ReaderSentenceSelection(sp, sc, ec.coerceAtMost(paragraphs.getOrNull(ep)?.length ?: ec), ep)
        }
    }

    /** 把本段内的位置换算成指针所在段落的 (段落, 字符偏移)。 */
    private fun locate(position: Offset): Pair<Int, Int>? {
        // Returns null while this paragraph is detached from layout.
        val own = paraCoords[index]?.takeIf { it.isAttached } ?: return null
        val windowPos = own.localToWindow(position)
        // The first attached paragraph whose vertical extent holds the point wins. The x position
        // is not checked, so a point beside the text still maps into that paragraph.
        for ((i, coords) in paraCoords) {
            if (!coords.isAttached) continue
            val local = coords.windowToLocal(windowPos)
            if (local.y >= 0f && local.y <= coords.size.height) {
                val layout = paraLayouts[i] ?: continue
                return i to layout.getOffsetForPosition(local)
            }
        }
        return null
    }
}

private val SENTENCE_END = setOf('。', '！', '？', '；', '…', '.', '!', '?', ';')
private val CLOSING_QUOTES = setOf('”', '"', '’', '\'', '」', '』', '》', '】', '）', ')')

/** 包含 offset 的句子区间 [start, end)，句末标点与其后的引号计入本句。 */
internal fun sentenceBounds(text: String, offset: Int): Pair<Int, Int> {
    if (text.isEmpty()) return 0 to 0
    // The offset is clamped to the last character, so an offset equal to the text length selects
    // the final sentence.
    val at = offset.coerceIn(0, text.length - 1)
    var start = at
    // Walks back to just after the previous sentence end, then skips closing quotes that belong to
    // that earlier sentence.
    while (start > 0 && text[start - 1] !in SENTENCE_END) start--
    while (start < at && text[start] in CLOSING_QUOTES) start++
    var end = at
    // For 他说：“走吧。”然后离开。 and offset 9, start walks back to 7, skips the quote to 8, and end runs to
    // the final 。 and past it to 13, giving (8, 13). Offset 4 gives (0, 8), so the first sentence
    // takes 。” with it.
    while (end < text.length && text[end] !in SENTENCE_END) end++
    while (end < text.length && text[end] in SENTENCE_END) end++
    while (end < text.length && text[end] in CLOSING_QUOTES) end++
    return start to end
}
