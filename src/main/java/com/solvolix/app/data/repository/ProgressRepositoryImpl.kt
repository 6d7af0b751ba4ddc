/*
 * Wraps the progress DAO so that saving, looking up and deleting reading progress return a Result
 * instead of throwing. Domain models are mapped to entities on the way in and back to domain
 * models on the way out. Any Exception raised along the way comes back as Result.failure.
 */
package com.solvolix.app.data.repository

import com.solvolix.app.data.local.dao.ProgressDao
import com.solvolix.app.data.mapper.toDomain
import com.solvolix.app.data.mapper.toEntity
import com.solvolix.app.domain.model.ReadingProgress
import com.solvolix.app.domain.repository.ProgressRepository
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ProgressRepositoryImpl @Inject constructor(
    private val progressDao: ProgressDao
) : ProgressRepository {

    override suspend fun saveProgress(progress: ReadingProgress): Result<Unit> {
        return try {
            progressDao.saveProgress(progress.toEntity())
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun getProgress(bookId: String): Result<ReadingProgress?> {
        return try {
            // A missing row gives success(null), not a failure, so callers must tell "no saved
            // progress" apart from an error.
            Result.success(progressDao.getProgress(bookId)?.toDomain())
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    override suspend fun deleteProgress(bookId: String): Result<Unit> {
        return try {
            progressDao.deleteProgress(bookId)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
