package com.solvolix.app.domain.repository

import com.solvolix.app.domain.model.ReadingProgress

/**
 * Repository interface for reading progress tracking
 */
interface ProgressRepository {

    /**
     * Save reading progress
     */
    suspend fun saveProgress(progress: ReadingProgress): Result<Unit>

    /**
     * Get progress for a specific book
     */
    suspend fun getProgress(bookId: String): Result<ReadingProgress?>

    /**
     * Delete progress for a book
     */
    suspend fun deleteProgress(bookId: String): Result<Unit>
}
