/*
 * Saves reading progress by forwarding it to the progress repository, returning its Result<Unit>
 * so callers see any reported failure.
 */
package com.solvolix.app.domain.usecase

import com.solvolix.app.domain.model.ReadingProgress
import com.solvolix.app.domain.repository.ProgressRepository

import javax.inject.Inject

class SaveReadingProgressUseCase @Inject constructor(
    private val progressRepository: ProgressRepository,
) {
    suspend fun execute(progress: ReadingProgress): Result<Unit> {
        return progressRepository.saveProgress(progress)
    }
}
