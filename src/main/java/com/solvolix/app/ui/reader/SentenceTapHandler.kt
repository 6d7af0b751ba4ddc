/*
 * Decides what a tap on empty reader space does: it clears any sentence selection, and calls onTap
 * only when nothing was selected, so one tap never does both.
 */
package com.solvolix.app.ui.reader

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * 空白处单击：有选中句子时先取消选中，否则交给 onTap（显示/隐藏菜单）。
 */
internal class SentenceTapHandler(
    private val onTap: () -> Unit,
    private val sentenceSelection: MutableState<ReaderSentenceSelection?>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        if (sentenceSelection.value != null) {
            sentenceSelection.value = null
        } else {
            onTap()
        }
    }
}
