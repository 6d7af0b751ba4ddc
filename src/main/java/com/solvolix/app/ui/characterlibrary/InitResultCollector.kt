/*
 * Copies the summary, highlights and cover paths from a book-init result into view-model state and
 * decides whether the cover picker shows.
 */
package com.solvolix.app.ui.characterlibrary

import com.solvolix.app.domain.usecase.BookInitResult
import kotlinx.coroutines.flow.FlowCollector

/** 把 init 结果(简介/亮点/封面候选)写入 state。只认本书的结果。 */
internal class InitResultCollector(
    private val bookId: String,
    private val viewModel: CharacterLibraryViewModel,
) : FlowCollector<Pair<String, BookInitResult>> {
    override suspend fun emit(pair: Pair<String, BookInitResult>) {
        val (id, result) = pair
        // Pairs for any other book id are dropped untouched, so this screen's state is not
        // overwritten by another book's result.
        if (id != bookId) return
        viewModel._initSummary.value = result.summary
        viewModel._initHighlights.value = result.highlights
        viewModel._coverCandidates.value = result.coverPaths
        // 本轮有新生成的封面且候选非空时才亮候选卡片
        viewModel._coverPickerVisible.value = result.generatedCoverCount > 0 && result.coverPaths.isNotEmpty()
    }
}
