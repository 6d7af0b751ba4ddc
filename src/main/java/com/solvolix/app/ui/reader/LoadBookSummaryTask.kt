package com.solvolix.app.ui.reader

/**
 * Builds the completion summary for a book that is loaded as already completed.
 */
internal class LoadBookSummaryTask(
    private val model: ReaderViewModel,
    private val finishedAt: Long,
) {
    /**
     * Uses the persisted reading total, not the live session time.
     */
    fun run(): BookCompletionSummary = model.buildCompletionSummary(finishedAt, model.persistedReadingTimeMs)
}
