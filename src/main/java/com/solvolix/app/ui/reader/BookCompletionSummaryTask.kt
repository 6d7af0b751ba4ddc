package com.solvolix.app.ui.reader

/**
 * Builds the completion summary when the book is marked as completed.
 */
internal class BookCompletionSummaryTask(
    private val model: ReaderViewModel,
    private val finishedAt: Long,
) {
    /**
     * Uses the persisted reading total, not the live session time.
     */
    fun run(): BookCompletionSummary = model.buildCompletionSummary(finishedAt, model.persistedReadingTimeMs)
}
