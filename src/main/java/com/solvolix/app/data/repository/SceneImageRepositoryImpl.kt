/*
 * Records generated scene images as database rows that point at files already on disk, streams
 * each book's images, and removes both the file and the row on delete. Recording and deleting run
 * inside runCatching, so any thrown error comes back as Result.failure. The stream maps each
 * emitted list of entities to domain models.
 */
package com.solvolix.app.data.repository

import com.solvolix.app.data.local.dao.SceneImageDao
import com.solvolix.app.data.local.entity.SceneImageEntity
import com.solvolix.app.data.mapper.toDomain
import com.solvolix.app.data.storage.FileStorage
import com.solvolix.app.domain.model.SceneImage
import com.solvolix.app.domain.repository.SceneImageRepository
import java.io.File
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Singleton
class SceneImageRepositoryImpl @Inject constructor(
    private val sceneImageDao: SceneImageDao,
    private val fileStorage: FileStorage
) : SceneImageRepository {

    override suspend fun recordSceneImage(
        bookId: String,
        chapterIndex: Int,
        sourceText: String,
        prompt: String,
        sceneAnalysis: String,
        seed: Int,
        file: File
    ): Result<SceneImage> {
        // runCatching also catches CancellationException, so a cancelled coroutine here shows up
        // as a failed Result rather than propagating.
        return runCatching {
            // Each call builds a new row with its own random UUID and the current time.
            val entity = SceneImageEntity(
                id = UUID.randomUUID().toString(),
                bookId = bookId,
                chapterIndex = chapterIndex,
                sourceText = sourceText,
                filePath = file.absolutePath,
                prompt = prompt,
                sceneAnalysis = sceneAnalysis,
                seed = seed,
                createdAt = System.currentTimeMillis()
            )
            sceneImageDao.insertImage(entity)
            entity.toDomain()
        }
    }

    override fun sceneImagesFlow(bookId: String): Flow<List<SceneImage>> {
        return sceneImageDao.getImagesByBook(bookId).map { list ->
            list.map { it.toDomain() }
        }
    }

    override suspend fun deleteSceneImage(imageId: String): Result<Unit> {
        return runCatching {
            val entity = sceneImageDao.getImage(imageId)
            // Nothing to delete when the image record no longer exists
            if (entity != null) {
                // The file is removed before the row, so if file removal throws, the DAO delete is
                // skipped and the row remains.
                fileStorage.deleteCharacterImageFile(entity.filePath)
                sceneImageDao.deleteImageById(imageId)
            }
        }
    }
}
