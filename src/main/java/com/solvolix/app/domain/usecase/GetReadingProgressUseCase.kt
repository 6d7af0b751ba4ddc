/*
 * Fetches one book's reading progress by forwarding the id to the progress repository; the Result
 * may succeed with null progress.
 */
package com.solvolix.app.domain.usecase

import com.solvolix.app.domain.model.ReadingProgress
import com.solvolix.app.domain.repository.ProgressRepository

import javax.inject.Inject

class GetReadingProgressUseCase @Inject constructor(
    private val progressRepository: ProgressRepository,
) {
    suspend fun execute(bookId: String): Result<ReadingProgress?> {
        return progressRepository.getProgress(bookId)
    }
}
