/*
 * Snapshots the model's current position, reading time and completion time into one
 * ReadingProgress and persists it through the save-progress use case.
 */
package com.solvolix.app.ui.reader

import com.solvolix.app.domain.model.ReadingProgress

/**
 * Builds and persists the current reading position.
 */
internal class SaveProgressTask(
    private val bookId: String,
    private val model: ReaderViewModel,
) {
    suspend fun run() {
        // Values are read when run is called and stamped with the current wall-clock time.
        val progress = ReadingProgress(
            bookId = bookId,
            chapterIndex = model._currentChapterIndex.value,
            pageOffset = model._currentPageOffset.value,
            pageInChapter = model._currentPageInChapter.value,
            lastUpdated = System.currentTimeMillis(),
            totalReadingTimeMs = model.currentReadingTimeMs(),
            completedAt = model.completedAt,
        )
        model.saveReadingProgressUseCase.execute(progress)
    }
}
